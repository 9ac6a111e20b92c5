/*
 * One screen whose handlers take a View, as click handlers do, and drive one shared Account.
 * registerNotification logs in and waits for the reply, then fetches the user id and makes sure
 * the account is registered. It then starts a thread that calls detectNotif forever. detectNotif
 * asks the backend whether verification is needed and posts a notification through rocNotifier
 * when the reply is "need verify". resetNotification repeats the login and registration and then
 * sends a status update. Each wait happens on whichever thread calls the handler, and every
 * message goes through dialogDisplayer. NotifierAsyncTask holds a copy of the polling loop with
 * its own notifier and a 10-second pause.
 */
package com.priretec.rocnotifiertest;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.TextInputEditText;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

public class MainActivity extends Activity {
    /**
     * Fixed id, so each notify replaces the notification already shown instead of adding another.
     */
    public static final int NOTIFICATION_ID = 5453;
    /**
     * Used by both the outer rocNotifier and the inner task's rocNotifier.
     */
    private final String CHANNEL_ID="channel1";
    private EditText username;
    private TextInputEditText password;
    private boolean isClicked;
    /**
     * One Account per activity object, so login state and the user id last only as long as this
     * instance.
     */
    private Account account= new Account();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        username=findViewById(R.id.username);
        password=findViewById(R.id.password);

        this.displayNotice();
    }
    public void displayNotice()
    {
        String message="-Please read the tutorial before using this app.";
        String title="Important Notice";

        this.dialogDisplayer(title,message);
    }
    /**
     * Logs in, resolves the user id, makes sure the account is registered, then starts a polling
     * thread whose loop never exits.
     */
    public void registerNotification(View v) throws InterruptedException {
        String loginResult;
        // An empty field in either box stops here; text made only of spaces passes.
        if(username.getText().toString().equals("") ||password.getText().toString().equals("") )
        {
            this.dialogDisplayer("Notice","Please enter username and password");
        }
        else
        {
            // After a successful login a second press shows "Already Login", so a second polling
            // thread is not started.
            if(!account.isLogin())
            {
                account.setUsername(username.getText().toString());
                account.setPassword(password.getText().toString());
                account.login();
                loginResult = account.getLoginResult();
                // Spins without pausing until the task stores a reply; a failed request stores
                // REQUEST_FAILED, so the loop ends.
                while(loginResult==null)
                {
                    loginResult=account.getLoginResult();
                }
                System.out.println("Debug Log:"+loginResult);
                if(loginResult.equals("success"))
                {
                    account.setUserId();
                    while(account.getUserId()==null)
                    {
                        Thread.sleep(100);
                    }
                    // Any other reply from the backend is kept as the user id as it is.
                    if(account.getUserId().equals(Account.REQUEST_FAILED))
                    {
                        this.dialogDisplayer("Login Failed",Account.REQUEST_FAILED);
                        return;
                    }
                    // Blocks in six-second steps until the check and any needed registration have
                    // finished.
                    account.checkAccountRegistrationForMobileNotifier();
                    Toast.makeText(this,"Waiting for roc notif",Toast.LENGTH_LONG).show();
                    // Each pass lasts at least 60 seconds because detectNotif sleeps after every
                    // reply. The loop runs off the UI thread, so the screen and its toasts stay live.
                    new Thread(new Runnable() {
                        public void run() {
                            while(true)
                            {
                                detectNotif();
                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        Toast.makeText(MainActivity.this,"Waiting for roc notif",Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                    }).start();
                }
                else if(!loginResult.equals("success"))
                {
                    // Shows the server's reply, or REQUEST_FAILED, as the message.
                    this.dialogDisplayer("Login Failed",loginResult);
                }

            }
            else if(account.isLogin())
            {
                this.dialogDisplayer("Already Login","You are already login");
            }
        }



    }
    /**
     * Same login and registration sequence as registerNotification, followed by a status update.
     * The success dialog appears once a status reply other than REQUEST_FAILED has been stored.
     */
    public void resetNotification(View v) {
        // Stored before the empty check, and no isLogin check follows, so each press logs in
        // again.
        account.setUsername(username.getText().toString());
        account.setPassword(password.getText().toString());
        String loginResult;
        if(username.getText().toString().equals("") ||password.getText().toString().equals("") )
        {
            this.dialogDisplayer("Notice","Please enter username and password");
        }
        else
        {
            account.login();
            loginResult = account.getLoginResult();

            while(loginResult==null)
            {
                loginResult=account.getLoginResult();
            }
            System.out.println("Debug Log:"+loginResult);
            if(loginResult.equals("success"))
            {
                account.setUserId();
                while(account.getUserId()==null)
                {
                    try
                    {
                        Thread.sleep(100);
                    }catch(InterruptedException ie){}

                }
                if(account.getUserId().equals(Account.REQUEST_FAILED))
                {
                    this.dialogDisplayer("Login Failed",Account.REQUEST_FAILED);
                    return;
                }
                account.checkAccountRegistrationForMobileNotifier();
                account.setBotStatus();
                // setBotStatus clears the previous status, so this waits for the new reply.
                while(account.getBotStatus()==null)
                {
                    try
                    {
                        Thread.sleep(100);
                    }catch(InterruptedException ie){}

                }
                // Only REQUEST_FAILED counts as failure; any other status text leads to the
                // success dialog.
                if(account.getBotStatus().equals(Account.REQUEST_FAILED))
                {
                    this.dialogDisplayer("Reset Failed",Account.REQUEST_FAILED);
                    return;
                }

                this.dialogDisplayer("Success","Sucessfully Reset");

            }

        }

    }
    public void testNotification(View v)
    {
        rocNotifier();
    }
    /**
     * Builds a notification that reopens MainActivity with its parent stack and posts it under
     * NOTIFICATION_ID.
     */
    public void rocNotifier()
    {
        Uri notiUri= RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        Intent intent = new Intent(this,MainActivity.class);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        stackBuilder.addParentStack(MainActivity.class);
        stackBuilder.addNextIntent(intent);

        // Request code 0 with FLAG_UPDATE_CURRENT updates one PendingIntent on each call instead
        // of creating new ones.
        PendingIntent pendingIntent = stackBuilder.getPendingIntent(0,PendingIntent.FLAG_UPDATE_CURRENT);
        Notification.Builder builder = new Notification.Builder(this)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle("ROC Verification")
                .setAutoCancel(true)
                .setPriority(Notification.PRIORITY_MAX)
                .setDefaults(Notification.DEFAULT_VIBRATE)
                .setContentIntent(pendingIntent)
                .setContentText("Notification Pop-up")
                .setSound(notiUri);

        NotificationManager manager =(NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        // Below API 26 the builder's priority, sound and defaults take effect; from API 26 the
        // channel's settings govern.
        if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            //Notification channel
            int importance=NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel notificationChannel=new NotificationChannel(CHANNEL_ID,"NOTIFICATION_CHANNEL_NAME",importance);
            notificationChannel.enableLights(true);
            notificationChannel.setLightColor(Color.RED);
            notificationChannel.enableVibration(true);
            // In milliseconds, starting with a delay: wait 100, vibrate 200, pause 300, vibrate
            // 400, and so on.
            long pattern[]={100, 200, 300, 400, 500, 400, 300, 200, 400};
            notificationChannel.setVibrationPattern(pattern);
            //setchannel id
            builder.setChannelId(CHANNEL_ID);
            manager.createNotificationChannel(notificationChannel);
        }
        manager.notify(NOTIFICATION_ID,builder.build());
    }
    public void showTutorial(View v)
    {
        String message="Test your notification first\n1.Input user and pass\n"+
                "2.Press register notification listener\n"+
                "3.Keep app open(do not close it)\n"+
                "4.Restart app after verification notification pop-up\n"+
                "5.Afer restarting input user and pass\n,then press \"Reset\" button\n"+
                "6.Then restart app again.\n"+
                "7.Repeat process no.1";
        String title="Tutorial Option 1";

        this.dialogDisplayer(title,message);
    }
    public void showTutorialOption2(View v)
    {
        String message="Test your notification first\n1.Only open after 1 hour of running the bot.\n"+
                "2.Input user and pass\n"+
                "3.Press register notification listener\n"+
                "4.Keep app open(do not close it)\n"+
                "5.Restart app after verification notification pop-up\n"+
                "6.Afer restarting input user and pass\n,then press \"Reset\" button\n"+
                "7.Then restart app again.\n"+
                "8.Repeat process no.1";
        String title="Tutorial Option 2";

        this.dialogDisplayer(title,message);
    }
    /**
     * Uses the Material alert theme from API 21 and the default dialog before it; OK only
     * dismisses the dialog.
     */
    public void dialogDisplayer(String title,String message)
    {
        AlertDialog.Builder builder;
        if(Build.VERSION.SDK_INT >=Build.VERSION_CODES.LOLLIPOP)
        {
            builder = new AlertDialog.Builder(this,android.R.style.Theme_Material_Dialog_Alert);
        }
        else
        {
            builder = new AlertDialog.Builder(this);
        }
        builder.setTitle(title)
                .setMessage(message)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }
    /**
     * One polling round run by the thread that registerNotification starts: send the request, wait
     * in six-second steps for the reply, notify on an exact "need verify" match, clear the reply,
     * then pause 60 seconds. A REQUEST_FAILED reply only skips the notification.
     */
    public void detectNotif()
    {
        account.isNeedVerify();
        // Wait until the background request has stored the server's reply
        while(account.getIsNeedVerifyStr()==null)
        {
            account.sleep();
        }

        System.out.println(account.getIsNeedVerifyStr());
        if(account.getIsNeedVerifyStr().equals("need verify"))
        {
            rocNotifier();
        }
        // Needed because isNeedVerify leaves the old reply in place; without it the next round
        // would read this reply at once.
        account.resetIsNeedVerifyStr();
        try
        {
            Thread.sleep(60000);
        }
        catch(InterruptedException ie){	}
    }
    /**
     * Its polling loop sits in onPreExecute, which AsyncTask runs on the thread that calls
     * execute, while doInBackground does nothing; each round pauses 10 seconds instead of 60.
     */
    private class NotifierAsyncTask extends AsyncTask<Void,Void,Void>
    {
        protected void onPreExecute()
        {
            while(true)
            {
                detectNotif();
            }

        }
        public void detectNotif()
        {
            account.isNeedVerify();
            // Wait until the background request has stored the server's reply
            while(account.getIsNeedVerifyStr()==null)
            {
                account.sleep();
            }

            System.out.println(account.getIsNeedVerifyStr());
            if(account.getIsNeedVerifyStr().equals("need verify"))
            {
                rocNotifier();
            }
            // Clears the reply for the same reason as in the outer detectNotif.
            account.resetIsNeedVerifyStr();
            sleep();
        }
        protected Void doInBackground(Void... v)
        {
            return null;
        }
        public void sleep()
        {
            try
            {
                Thread.sleep(10000);
            }
            catch(InterruptedException ie){	}
        }
        public void rocNotifier()
        {
            Uri notiUri= RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            // Uses the outer activity as the context, because the task itself is not a Context.
            Intent intent = new Intent(MainActivity.this,MainActivity.class);
            TaskStackBuilder stackBuilder= TaskStackBuilder.create(MainActivity.this);
            stackBuilder.addParentStack(MainActivity.class);
            stackBuilder.addNextIntent(intent);

            PendingIntent pendingIntent =stackBuilder.getPendingIntent(0,PendingIntent.FLAG_UPDATE_CURRENT);
            Notification.Builder builder = new Notification.Builder(MainActivity.this)
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setContentTitle("ROC Verification")
                    .setAutoCancel(true)
                    .setPriority(Notification.PRIORITY_MAX)
                    .setDefaults(Notification.DEFAULT_VIBRATE)
                    .setContentIntent(pendingIntent)
                    .setContentText("Notification Pop-up")
                    .setSound(notiUri);
            // getSystemService comes from the enclosing activity.
            NotificationManager manager =(NotificationManager)getSystemService(NOTIFICATION_SERVICE);
            if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            {
                //Notification channel
                // The outer class's channel, so both notifiers share one channel. Whichever
                // creates it first fixes its importance.
                NotificationChannel notificationChannel=new NotificationChannel(CHANNEL_ID,"Roc Verify",NotificationManager.IMPORTANCE_HIGH);

                manager.createNotificationChannel(notificationChannel);
            }
            // Replaces a notification posted by the outer rocNotifier.
            manager.notify(NOTIFICATION_ID,builder.build());
        }
    }

}
