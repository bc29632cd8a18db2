/*
 * Carries no data; an instance conveys only its own type.
 */
package com.quarinia.reign.payloads;

public class NetworkChangePayload {}
