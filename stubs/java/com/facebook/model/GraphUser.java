// Stand-in for the Facebook SDK 3 user profile: id, names, and a map also holding "email" and "gender".
package com.facebook.model;

import java.util.Map;

public interface GraphUser {

    String getId();

    String getFirstName();

    String getLastName();

    Map<String, Object> asMap();
}
