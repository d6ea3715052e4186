// Stand-in for Firebase's FirebaseOptions, which no registry here serves: holds the values that
// the app's builder calls set.
package com.google.firebase;

public final class FirebaseOptions {
  final String applicationId, gcmSenderId, apiKey, projectId;

  private FirebaseOptions(Builder builder) {
    applicationId = builder.applicationId; gcmSenderId = builder.gcmSenderId;
    apiKey = builder.apiKey; projectId = builder.projectId;
  }

  public static final class Builder {
    private String applicationId, gcmSenderId, apiKey, projectId;
    public Builder setApplicationId(String value) { applicationId = value; return this; }
    public Builder setGcmSenderId(String value) { gcmSenderId = value; return this; }
    public Builder setApiKey(String value) { apiKey = value; return this; }
    public Builder setProjectId(String value) { projectId = value; return this; }
    /**
     * Accepts a missing application ID; Firebase's build rejects an empty one.
     */
    public FirebaseOptions build() { return new FirebaseOptions(this); }
  }
}
