/*
 * Sends form POST requests to a backend and keeps each reply in a field that callers poll. Each
 * public request method builds a payload array that ends with an operation tag from types. It
 * clears the field that will hold the reply, where it has one, and starts a NetworkAsyncTask. The
 * task's doInBackground picks an endpoint under backendUrl by array length and tag, calls
 * websiteConnector, and stores the first response line. Replies arrive on a background thread, so
 * callers wait on the getters or the done flags. Requests keyed by user id read userId when they
 * are built, so setUserId has to finish first.
 */
package com.priretec.rocnotifiertest;

import android.app.AlertDialog;
import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class Account {
    /** Stored as the reply of a request that failed, so that no caller waits for it forever. */
    public static final String REQUEST_FAILED="An error has occured";
    /**
     * Shared by every task of this instance and overwritten at the start of each websiteConnector
     * call.
     */
    private URL url=null;
    /** Common start of the backend's URLs, from the system property backend.url. */
    private final String backendUrl=System.getProperty("backend.url","https://www.backend.example/");
    private String userId;
    private String username,password;
    /**
     * Reply of isNeedVerify. isNeedVerify does not clear it, so a caller must call
     * resetIsNeedVerifyStr before it polls for the next reply.
     */
    private String isNeedVerifyStr;
    private String botStatus;
    /**
     * Volatile so that a thread polling getLoginResult sees the value written by the background
     * task.
     */
    private volatile String loginResult;
    /**
     * Operation tags, always the last payload element; doInBackground and websiteConnector compare
     * against them by index (0 status, 1 user id, 2 check, 3 registration, 4 verify, 5 login), so
     * the order must stay fixed.
     */
    private String[] types={"updateStatus","setUserId","rocVerificationRegistration","registerAccountForMobileNotifier","isNeedVerify","login"};
    private AlertDialog.Builder builder;
    /**
     * Written only when the check reply is exactly "Registered" or "Not registered"; it starts as
     * false.
     */
    private boolean isAccountVerificationRegistered;
    private boolean isCheckingDone=false;
    private boolean isRegistrationDone=false;
    /**
     * Set true by the task once a login reply equals "success"; REQUEST_FAILED therefore leaves it
     * false.
     */
    private boolean isLogin=false;

    public boolean isLogin() {
        return isLogin;
    }

    /**
     * Six-second pause used by every polling loop in this class and in detectNotif; an interrupt
     * only ends the pause early.
     */
    public void sleep()
    {
        try {
            Thread.sleep(6000);
        }catch (InterruptedException ie){}
    }
    /**
     * Blocks the calling thread, polling in six-second steps until the check finishes, then
     * registers only if the flag is false. A failed check leaves the flag at its previous value,
     * which is false at first, so registration is attempted.
     */
    public void checkAccountRegistrationForMobileNotifier()
    {
        isAccountRocVerificationRegistered();
        while(!isCheckingDone)
        {
            sleep();
        }
        if(!isAccountVerificationRegistered)
        {
            registerAccountForMobileNotifier();
            while(!isRegistrationDone)
            {
                sleep();
            }
        }
    }
    public void isAccountRocVerificationRegistered()
    {
        // Payload is key, value, tag; websiteConnector sends it as "userId=42" when userId is
        // "42", and a null userId is encoded as the text "null".
        String[] payloads= new String[]{"userId=",getUserId(),types[2]};
        isCheckingDone=false;
        new NetworkAsyncTask().execute(payloads);
    }
    public boolean isCheckingDone()
    {
        return isCheckingDone;
    }
    public void registerAccountForMobileNotifier()
    {
        String[] payloads= new String[]{"userId=",getUserId(),types[3]};
        isRegistrationDone=false;
        new NetworkAsyncTask().execute(payloads);
    }
    public void setBotStatus()
    {
        // Builds the body "userId=42&verificationPopup=zero" for user id "42".
        String[] payloads= new String[]{"userId=",getUserId(),"&verificationPopup=","zero",types[0]};
        // Cleared so that callers can wait for the new reply with getBotStatus()==null.
        botStatus=null;
        new NetworkAsyncTask().execute(payloads);
    }
    public String getBotStatus()
    {
        return this.botStatus;
    }
    public void setUserId()
    {
        String[] payloads= new String[]{"username=",getUsername(),types[1]};
        userId=null;
        new NetworkAsyncTask().execute(payloads);
    }
    public String getUserId()
    {
        return this.userId;
    }
    public void setUsername(String username)
    {
        this.username=username;
    }
    public String getUsername()
    {
        return this.username;
    }
    public void setPassword(String password)
    {
        this.password=password;
    }
    public String getPassword()
    {
        return this.password;
    }
    public void isNeedVerify()
    {
        // Unlike the other request methods, this one leaves the previous reply in place.
        String[] payloads= new String[]{"username=",getUsername(),"&pw=",getPassword(),types[4]};
        new NetworkAsyncTask().execute(payloads);
    }
    public String getIsNeedVerifyStr()
    {
        return this.isNeedVerifyStr;
    }
    public void resetIsNeedVerifyStr()
    {
        this.isNeedVerifyStr=null;
    }
    public void login()
    {
        String[] payloads= new String[]{"username=",getUsername(),"&pw=",getPassword(),types[5]};
        loginResult=null;
        new NetworkAsyncTask().execute(payloads);
    }
    public String getLoginResult()
    {
        return this.loginResult;
    }
    private class NetworkAsyncTask extends AsyncTask<String,Void,Void>
    {
        @Override
        protected Void doInBackground(String... payloads) {
            // Five elements mean two key/value pairs and three mean one; an unknown tag stores
            // nothing, so the matching field keeps its value.
            if(payloads.length==5)
            {
                if(payloads[4].equals(types[5]))
                {
                    String website = backendUrl+"login.php";
                    loginResult = websiteConnector(
                            website,
                            payloads,
                            payloads[4]);
                    if(loginResult.equals("success"))
                    {
                        isLogin=true;
                    }
                }
                else if(payloads[4].equals(types[4]))
                {
                    String website = backendUrl+"checkVerifyPopup.php";
                    isNeedVerifyStr = websiteConnector(
                            website,
                            payloads,
                            payloads[4]);
                }
                else if(payloads[4].equals(types[0]))
                {
                    String website = backendUrl+"updateVerificationStatus.php";
                    botStatus = websiteConnector(
                            website,
                            payloads,
                            payloads[4]);
                }
            }
            else if(payloads.length==3)
            {
                if(payloads[2].equals(types[3]))
                {
                    String url=backendUrl+"registerPhoneForRocVerify.php";
                    websiteConnector(
                            url,
                            payloads,
                            payloads[2]);
                    // Set whatever the reply was, including REQUEST_FAILED, because the reply is
                    // discarded.
                    isRegistrationDone=true;
                }
                else if(payloads[2].equals(types[2]))
                {

                    String url=backendUrl+"checkRocPhoneRegistration.php";
                    String data=websiteConnector(
                            url,
                            payloads,
                            types[2]);
                    // Any other reply, REQUEST_FAILED included, leaves the flag unchanged, while
                    // isCheckingDone is still set so the waiting caller moves on.
                    if(data.equals("Not registered"))
                    {
                        isAccountVerificationRegistered=false;
                    }
                    else if(data.equals("Registered"))
                    {
                        isAccountVerificationRegistered=true;
                    }
                    isCheckingDone=true;
                }
                else if(payloads[2].equals(types[1]))
                {
                    String url=backendUrl+"checkId.php";
                    userId = websiteConnector(
                            url,
                            payloads,
                            payloads[2]);
                }
            }
            return null;
        }
        /**
         * POSTs the payload as a form body and returns the first line of the response. Any
         * exception yields REQUEST_FAILED.
         */
        public String websiteConnector(String websiteUrl,String[] payloads,String type)
        {
            try{
                url=new URL(websiteUrl);
                HttpURLConnection connection=(HttpURLConnection)url.openConnection();
                connection.setDoOutput(true);
                connection.setRequestMethod("POST");
                connection.connect();
                // Stays null for a tag not listed below; writeBytes(null) then throws, and the
                // catch returns REQUEST_FAILED.
                String parameter=null;
                // Form values are URL-encoded so characters like '&' or '+' reach the server unchanged
                if(type.equals(types[0])||type.equals(types[4])||type.equals(types[5]))
                {
                    // Example: "username=", "a&b", "&pw=", "x y" gives "username=a%26b&pw=x+y".
                    parameter=payloads[0]+URLEncoder.encode(String.valueOf(payloads[1]),"UTF-8")+payloads[2]+URLEncoder.encode(String.valueOf(payloads[3]),"UTF-8");
                }
                else if(type.equals(types[1])||type.equals(types[3])||type.equals(types[2]))
                {
                    parameter=payloads[0]+URLEncoder.encode(String.valueOf(payloads[1]),"UTF-8");
                }
                // Rebuilds the same one-pair body as the branch above for the check request and
                // prints it.
                if(type.equals(types[2]))
                {
                    System.out.println("Payloads:"+payloads[0]+payloads[1]);
                    parameter=payloads[0]+URLEncoder.encode(String.valueOf(payloads[1]),"UTF-8");
                    System.out.println("Parameter:"+parameter);
                }
                DataOutputStream output = new DataOutputStream(connection.getOutputStream());
                // writeBytes keeps only the low byte of each char, which loses nothing because
                // URL-encoded text and the literal keys are ASCII.
                output.writeBytes(parameter);
                output.flush();
                output.close();

                BufferedInputStream inputStream = new BufferedInputStream(connection.getInputStream());
                BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
                // readLine returns null on an empty body; the data+"" below turns that into the
                // text "null", so a caller waiting for a non-null reply still stops.
                String data=reader.readLine();
                reader.close();
                connection.disconnect();

                return data+"";
            }catch(Exception e)
            {
                System.out.println(e.getMessage());
                System.out.println("An error has occured");
            }
            return REQUEST_FAILED;
        }

    }
}
