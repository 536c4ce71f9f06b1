// Stand-in for the Facebook SDK 3 request response: only handed to the callback, the app reads nothing from it.
package com.facebook;

/**
 * Unlike the SDK's Response, this has no error or graph object.
 */
public class Response {

    Response() {
    }
}
