/*
 * Keeps the logged-in user's credentials, session id, gateway, client id, host and key material,
 * and stores them as a marshalled Parcel in the private file "user_profile". The public
 * constructor restores from that file, login fetches fresh data over HTTPS and saves it, and the
 * Parcel constructor serves CREATOR. The order writeToParcel writes, six strings then the raw key
 * bytes, must match the order both constructors read. Every constructor replaces the static
 * current, which the Parcel constructor also reads to borrow a context. updatePassword runs on its
 * own thread and reports through ProfileCallback.
 */
package com.dravitia.scrambl3.account;

import android.content.Context;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.PreferenceManager;

import com.dravitia.scrambl3.data.VpnType;
import com.dravitia.scrambl3.system.Scrambl3;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

public class UserProfile implements Parcelable{
    public String username;
    public String password;
    public String sessionId;
    public String gateway;
    public String clientId;
    public String host;
    public KeyByte keyBytes;
    public ProfileSettings settings;
    public static UserProfile current;

    /**
     * Any failure, such as no saved file or key data KeyByte rejects, is printed and leaves
     * loggedIn false; fields read before the failure stay set.
     */
    public UserProfile(Scrambl3 owner) {
        context = owner;
        current = this;

        loggedIn = false;

        try {
            Parcel parcel = Parcel.obtain();
            FileInputStream fis = owner.openFileInput ("user_profile");
            byte byteBuffer[] = new byte[(int)fis.getChannel().size()];
            fis.read(byteBuffer, 0, byteBuffer.length);
            fis.close();
            parcel.unmarshall(byteBuffer, 0, byteBuffer.length);

            // unmarshall leaves the read position at the end of the data, so reading without the
            // reset would return nothing useful.
            parcel.setDataPosition(0); // Scroll back to the beginning
            username = parcel.readString();
            password = parcel.readString();
            sessionId = parcel.readString();
            gateway = parcel.readString();
            clientId = parcel.readString();
            host = parcel.readString();
            // The stored raw bytes are parsed again, so a restored profile gets the same keys that
            // login downloaded.
            keyBytes = new KeyByte(parcel.createByteArray());
            settings = buildSettings();
            loggedIn = true;
            parcel.recycle();
            System.out.println("UserProfile::UserProfile Profile data found for user " + username + ". ");
        } catch (Exception e) {
            System.out.println("Must not be logged in. Profile data not found. " + e.getMessage() + ".");
        }
    }

    private UserProfile(Parcel in) {
        // The parcel holds no context; the app's own comes from the profile it already made.
        if (current != null) context = current.context;
        current = this;
        username = in.readString();
        password = in.readString();
        sessionId = in.readString();
        gateway = in.readString();
        clientId = in.readString();
        host = in.readString();
        keyBytes = new KeyByte(in.createByteArray());
        settings = buildSettings();
        loggedIn = true;
        System.out.println("UserProfile constructed for " + username + ".");
    }

    /**
     * Sets the field and returns it with the values login also uses: label, username and client
     * key all equal username, and the type is IKEV2_CERT.
     */
    private ProfileSettings buildSettings() {
        settings = new ProfileSettings();
        settings.setSessionId(sessionId);
        settings.setLabel(username);
        settings.setCertType(VpnType.IKEV2_CERT);
        settings.setUsername(username);
        settings.setClientKey(username);
        return settings;
    }

    /**
     * Errors are printed, not thrown, so a failed write does not stop login from returning true.
     */
    private void save() {
        Parcel parcel = Parcel.obtain();
        this.writeToParcel(parcel, 0);
        try {
            context.deleteFile("user_profile");
            FileOutputStream fos = context.openFileOutput("user_profile", Context.MODE_PRIVATE);
            fos.write(parcel.marshall());
            fos.close();
            System.out.println("UserProfile::save() User profile parcel has been stored in persistent storage.");
        } catch (Exception e) {
            System.out.println("Error while attempting to write UserProfile to persistent storage. " + e.getMessage() + ".");
        }
    }

    /**
     * Clears the flag and the saved file; the fields in memory stay as they were.
     */
    public void logout() {
        loggedIn = false;
        context.deleteFile("user_profile");
    }

    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        public UserProfile createFromParcel(Parcel in) {
            return new UserProfile(in);
        }

        public UserProfile[] newArray(int size) {
            return new UserProfile[size];
        }
    };

    public int describeContents() {
        return 0;
    }


    /**
     * Needs keyBytes set, since its raw data is written last; a profile that never restored or
     * logged in has null keyBytes.
     */
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(username);
        out.writeString(password);
        out.writeString(sessionId);
        out.writeString(gateway);
        out.writeString(clientId);
        out.writeString(host);
        out.writeByteArray(keyBytes.getRawData(),0, keyBytes.getRawData().length);
        System.out.println("UserProfile has been written to parcel.");
    }

    private boolean loggedIn;
    private Scrambl3 context;

    /**
     * The callback runs on the new thread. An empty old or new password gives onError("Incomplete
     * input error."), and a null one throws inside the try and reaches onError with the exception
     * message.
     */
    public void updatePassword(final ProfileCallback callback, final String oldPassword, final String newPassword) {
        new Thread() {
            public void run() {
                try {
                    if (oldPassword.compareTo("") != 0 && newPassword.compareTo("") != 0) {
                        // The password server's address is a setting; 10.15.254.1 when unset.
                        String server = PreferenceManager.getDefaultSharedPreferences(context).getString("password_server", "10.15.254.1");
                        URL url = new URL("http://" + server + "/updatepassword.cgi");
                        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                        conn.setRequestMethod("POST");
                        conn.setDoInput(true);
                        conn.setDoOutput(true);

                        Uri.Builder builder = new Uri.Builder()
                                .appendQueryParameter("userName", username)
                                .appendQueryParameter("passWord", oldPassword)
                                .appendQueryParameter("newPassword", newPassword);
                        String query = builder.build().getEncodedQuery();

                        OutputStream os = conn.getOutputStream();
                        BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                        writer.write(query);
                        writer.flush();
                        writer.close();
                        os.close();

                        BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
                        String response = reader.readLine();
                        conn.disconnect();
                        // Only the first '&' field is used: in "msg=Password changed
                        // successfully.&x=1" the text after '=' is the message; a field without
                        // '=' throws and goes to onError.
                        String[] parts = response.split("&");
                        String message = parts[0].split("=")[1];

                        System.out.println("response " + response);

                        if (message.equals("Password changed successfully.")) {
                            System.out.println("UserProfile::updatePassword() Password successfully changed for " + username + ".");
                            callback.onSuccess();
                        } else {
                            callback.onError(message);
                        }
                    } else {
                        callback.onError("Incomplete input error.");
                    }
                } catch (IOException | RuntimeException ie) {
                    callback.onError(ie.getMessage());
                }
            }
        }.start();
    }

    public interface ProfileCallback {
        public void onSuccess();
        public void onError(String message);
    }

    /**
     * Blocks on network I/O in the caller's thread. It returns false for an empty username or
     * password, any IOException or RuntimeException, a message other than "Login Successful", or a
     * key failure.
     */
    public boolean login(String username, String password, String host, boolean newSession) {
        HttpsURLConnection conn;

        try {
            if (username.compareTo("") == 0 || password.compareTo("") == 0){
                return false;
            }

            URL url = new URL("https://" + host + "/androidlogin.cgi");
            conn = (HttpsURLConnection)url.openConnection();
            conn.setRequestMethod("POST");
            conn.setDoInput(true);
            conn.setDoOutput(true);

            Uri.Builder builder = new Uri.Builder()
                    .appendQueryParameter("userName", username)
                    .appendQueryParameter("passWord", password);
            if (newSession) {
                builder.appendQueryParameter("mode", "new");
            }
            String query = builder.build().getEncodedQuery();

            OutputStream os = conn.getOutputStream();
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
            writer.write(query);
            writer.flush();
            writer.close();
            os.close();

            BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
            String response = reader.readLine();
            conn.disconnect();
            String[] parts = response.split("&");
            // Fields by position: 0 is the message, 2 clientId, 3 username, 4 sessionId, 5
            // gateway; position 1 is not read.
            String message = parts[0].split("=")[1];
            System.out.println("response " + response);

            if (message.equals("Login Successful")) {
                try {
                    this.clientId = parts[2].split("=")[1];
                    // The username stored is the one the server returns, not the argument.
                    this.username = parts[3].split("=")[1];
                    this.password = password;
                    this.sessionId = parts[4].split("=")[1];
                    this.gateway = parts[5].split("=")[1];
                    this.host = host;
                    System.out.println("UserProfile::login() Login successful and connection data received for " + username + ".");

                    // Build settings
                    settings = new ProfileSettings();
                    settings.setSessionId(sessionId);
                    settings.setLabel(username);
                    settings.setCertType(VpnType.IKEV2_CERT);
                    settings.setUsername(username);
                    settings.setClientKey(username);

                    // Fetch cert keys
                    keyBytes = new KeyByte("https://" + host + "/getkeys.cgi?user=" + Uri.encode(username));
                    System.out.println("UserProfile::login() login complete for " + username + ". keybyte should be ready.");

                    // Save user profile to persistent storage.
                    save();

                    // This indicates that the user data is fully loaded.
                    loggedIn = true;

                    return true; // Success

                } catch (KeyException ke) {
                    // no-op, returns false down below
                }
            }
        } catch (IOException | RuntimeException e) {
            // no-op, returns false down below
        }

        return false; // Failure
    }

    public boolean isLoggedIn() {
        return loggedIn;
    }
}
