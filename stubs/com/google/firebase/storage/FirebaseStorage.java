// Stand-in for Firebase Storage's FirebaseStorage (library not served here): the client of the
// replacement storage server (stubserver.FirebaseStorageServer, started by stubserver.LocalServers),
// whose address is the system property local.server.url (default http://localhost:8080).
package com.google.firebase.storage;

public class FirebaseStorage {

    private static final FirebaseStorage INSTANCE = new FirebaseStorage();

    public static FirebaseStorage getInstance() {
        return INSTANCE;
    }

    /** The bucket's root. */
    public StorageReference getReference() {
        return new StorageReference(this, "");
    }

    String getBaseUrl() {
        return System.getProperty("local.server.url", "http://localhost:8080");
    }
}
