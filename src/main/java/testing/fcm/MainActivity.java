/*
 * Registers the device for push messages and shows either a registration form or a registered view
 * with a sound toggle. onCreate turns launch extras into preference values and switches the
 * layout. sendMessage and button_Sound_pressed hand form values and the current token to
 * PostHandler, which POSTs them in the background while the activity closes. The keys registred,
 * MyCall, Sound and token in one private file carry state between these methods and launches.
 */
package testing.fcm;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.IOException;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

public class MainActivity extends AppCompatActivity {
    /**
     * Every method here reads and writes this one file, so all keys share a single store.
     */
    private static final String PREFERENCE_NAME = "MyPreferenceFileName";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Bundle customData = getIntent().getExtras();
        SharedPreferences prefs = getSharedPreferences(PREFERENCE_NAME,  MODE_PRIVATE);
        // The default "N/A" means only an exact "yes" from an earlier registration switches to the
        // registered view.
        String registred_tmp = prefs.getString("registred", "N/A");
        if(registred_tmp.equals("yes"))
        {
            setRegistredView();
        }

        if (customData != null)
        {
            String mycall_tmp = customData.getString("mycall");
            String command_tmp = customData.getString("command");
            // Only a call value longer than three characters is shown and saved: "ABCD" is stored
            // under MyCall, while "ABC" is ignored.
            if (mycall_tmp != null && mycall_tmp.length() > 3) {
                TextView textView = findViewById(R.id.Input_Call);
                textView.setText(mycall_tmp);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("MyCall", mycall_tmp);
                editor.commit();
            }
            if (command_tmp != null) {
                TextView textView = findViewById(R.id.textView);
                textView.setText(command_tmp);
                // The call is read back from Input_Call, so a call extra set just above wins over
                // typed text. The view switches only after commit, because setRegistredView reads
                // MyCall from the preferences.
                if (command_tmp.equals("Registrerad")) {
                   SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("registred", "yes");
                    TextView textCall = findViewById(R.id.Input_Call);
                    String user = textCall.getText().toString();
                    editor.putString("MyCall", user);
                    editor.commit();
                    setRegistredView();
                }
                // The call extra, not the command, becomes the Sound value. setRegistredView shows
                // sound on only for exactly "1".
                if (command_tmp.equals("Sound")) {
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("Sound",  mycall_tmp);
                    editor.commit();
                    setRegistredView();
                }
            }
        }

        // This runs on every creation, with or without extras, so the device joins the SMFF topic
        // even before registering.
        FirebaseMessaging.getInstance().subscribeToTopic("SMFF");
        String token1 = FirebaseInstanceId.getInstance().getToken();
        SharedPreferences pref = getSharedPreferences(PREFERENCE_NAME, MODE_PRIVATE);
        // The token read here defaults to "Null", and the current token is written under the key
        // token whenever the two differ.
        String token_tmp = pref.getString("token_tmp","Null");
        if (!token_tmp.equals(token1))
        {   //Save token to MyPreferenceFileName
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("token", token1);
            editor.commit();
        }
    }//End onCreate


    /**
     * Puts the form in its registered state. It hides the send button and password fields, locks
     * the call field to the saved MyCall, and shows the sound button labelled and coloured from
     * Sound.
     */
    private void setRegistredView() {

        Button btn = findViewById(R.id.button_skicka);
        btn.setEnabled(false);
        btn.setVisibility(View.INVISIBLE); // Make it invisible

        SharedPreferences prefs = getSharedPreferences(PREFERENCE_NAME,  MODE_PRIVATE);
        String mycall =prefs.getString("MyCall", "N/A");
        TextView textView = findViewById(R.id.Input_Call);
        textView.setText(mycall);
        textView.setFocusable(false);

        TextView editcall = findViewById(R.id.editCall);
        editcall.setText("Registrerat call:");
        editcall.setFocusable(false);

        TextView textView3 = findViewById(R.id.textView3);
        textView3.setVisibility(View.INVISIBLE);

        TextView textInput_Passwd = findViewById(R.id.Input_Passwd);
        textInput_Passwd.setVisibility(View.INVISIBLE);
        TextView textedit_Passwd = findViewById(R.id.editPasswd);
        textedit_Passwd.setVisibility(View.INVISIBLE);

        //set button button_Sound
        Button button_Sound = findViewById(R.id.button_Sound);
        button_Sound.setVisibility(View.VISIBLE);
        String sound = prefs.getString("Sound",  "N/A");
        // Only the exact string "1" means sound on. The "N/A" default or any other value shows the
        // red off state.
        if (sound.equals("1")) {
            button_Sound.setText("Ljud P\u00e5");
            button_Sound.setBackgroundColor(getResources().getColor(R.color.lightGreen));
        } else {
            button_Sound.setText("Ljud Av");
            button_Sound.setBackgroundColor(getResources().getColor(R.color.lightRed));
        }
    }

    /**
     * Sends an empty user and password with the current token, so the POST carries only the token.
     * The activity closes at once while the background task keeps running.
     */
    public void button_Sound_pressed(View view) {
        String user   = "";
        String password   = "";
        String token = FirebaseInstanceId.getInstance().getToken();
        PostHandler more_tasks = new PostHandler(user,password,token);
        more_tasks.execute();
        finish();
    }

    /**
     * Sets Sound to "1" before sending, so the next registered view starts with the green button.
     * It then posts the typed call and password with the token and closes the activity.
     */
    public void sendMessage(View view) {
        // Få in token
        SharedPreferences pref = getSharedPreferences(PREFERENCE_NAME, MODE_PRIVATE);
        String token = FirebaseInstanceId.getInstance().getToken();
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("Sound", "1");
        editor.commit();

        // Få in call
        TextView textView = findViewById(R.id.Input_Call);
        String user   = textView.getText().toString();
        TextView textView2 = findViewById(R.id.Input_Passwd);
        String password   = textView2.getText().toString();
        PostHandler more_tasks = new PostHandler(user,password,token);
        more_tasks.execute();
        finish();
    }

    /**
     * Ignores its execute parameters and result, and takes its values only from the constructor.
     */
    public class PostHandler extends AsyncTask<String, Void, String> {

        String user;
        String password;
        String token;

        /**
         * PostHandler(...,..). Constructor stores the form values for the POST request.
         */
        public PostHandler( String user,String password,String token)
        {
            super();
            this.user   = user;
            this.password   = password;
            this.token  = token;
            Log.e("AsyncTask", "onPreExecute");
        }

        @Override
        protected String doInBackground( String... params) {
        Log.v("AsyncTask", "doInBackground");
            OkHttpClient client = new OkHttpClient();
            RequestBody body = new FormBody.Builder()
                    .add("user",  user)
                    .add("password",  password)
                    .add("token",  token)
                    .build();

            Request request = new Request.Builder()
                    .url("https://notify.example/firebase/register.php")
                    .post(body)
                    .build();
            try {
                Log.v("AsyncTask", "onPostExecute");
                // The response is never read; closing it releases the connection. Only an
                // IOException from the call is caught and logged.
                client.newCall(request).execute().close();
            } catch (IOException e) {
                e.printStackTrace();
                Log.v("MyTag", "IOException " + e.toString());
            }
            return null;
        }
    }// End class PostHandler
}
