/*
 * Bundles a user with two sleep objects, a SleepData and a Sleep, both set by the constructor and
 * read back without any check that they match.
 */
package com.quarinia.reign.payloads;

import com.quarinia.reign.api.objects.User;
import com.quarinia.reign.data.api.objects.SleepData;
import com.quarinia.reign.data.models.Sleep;

public class SleepDataPayload {
  User user;
  SleepData sleepData;
  Sleep sleep;

  public SleepDataPayload(User user,
                          SleepData sleepData,
                          Sleep sleep) {
    this.user = user;
    this.sleepData = sleepData;
    this.sleep = sleep;
  }

  public User getUser() {
    return user;
  }

  public SleepData getSleepData() {
    return sleepData;
  }

  public Sleep getSleep() {
    return sleep;
  }
}
