// Stand-in for the vendor in-app purchase library; not the real library: the licence server
// answered something unreadable.
package com.socialnmobile.commons.inapppurchase.billing.server;

public class InvalidResponseException extends Exception {
}
