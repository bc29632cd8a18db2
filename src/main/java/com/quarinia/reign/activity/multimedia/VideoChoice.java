/*
 * Lists three video choices; their ordinals follow the declaration order.
 */
package com.quarinia.reign.activity.multimedia;

public enum VideoChoice {
    GETTING_STARTED_GO_ZONE,
    UNDERSTANDING_GO_ZONE,
    GO_ZONE
}
