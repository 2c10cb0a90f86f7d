/*
 * Hosts the full-screen landscape spectrum view and wires its parts together. It loads the native
 * library, creates the static NativeDSP that both the capture thread and the GL renderer call, and
 * adds a GL surface to the layout. onStart initializes the renderer, asks for microphone access if
 * needed, sends the filter table, starts a thread that paces render requests, and starts capture
 * when access is already held. When access is granted later, capture starts from the permission
 * callback instead. onStop stops both threads and cleans up the DSP, and touch events are mapped
 * to small integer codes for native code.
 */
package com.GarnoRio.FrequenSee;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import audio.AudioCaptureThread;

/**
 * Main screen of FrequenSee
 */
public final class FrequenSeeActivity extends AppCompatActivity {

    static {
        // Must run before any NativeDSP method is called, since all of them are native.
        System.loadLibrary("nativeDSP");
    }
    
    private AudioCaptureThread audioCapture;
    /**
     * Static so the capture thread and the GL renderer reach the same instance without holding a
     * reference to the activity.
     */
    public static NativeDSP dsp;
    private Handler handler;
    /**
     * Kept statically for the renderer, which loads its texture resource through it.
     */
    public static Context appContext;
    public static RenderThread renderThread;
    private GLSurfaceView glView;
    
    /**
     * Shows a one-button dialog, and the given listener runs when OK is pressed.
     */
    private void showAlertDialog(String message, DialogInterface.OnClickListener onClickListener) {
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	builder.setMessage(message);
    	
    	builder
    	.setPositiveButton("OK", onClickListener);
    	
    	AlertDialog alert = builder.create();
    	alert.show();
    }
    
    /**
     * Asks the GL view for a frame about every frameIntervalMs milliseconds until running is
     * cleared. onStop only clears the flag and does not wait for the thread to end.
     */
    public final class RenderThread extends Thread {
        private boolean running = false;
        private long lastFrameTime = System.currentTimeMillis();
        /**
         * 13 ms gives roughly 77 render requests per second (1000 / 13).
         */
        private int frameIntervalMs = 13;
        public int getFrameIntervalMs() {
            synchronized(this) {
                return frameIntervalMs;
            }
        }

        public boolean isRunning() {
            synchronized(this) {
                return running;
            }
        }

        public void setRunning(boolean running) {
            synchronized(this) {
                this.running = running;
            }
        }

        @Override
        public final void run() {
            while(isRunning()) {
                long currentFrameTime = System.currentTimeMillis();
                long diffTime = currentFrameTime - lastFrameTime;
                long interval = getFrameIntervalMs();
                // Sleeps off the rest of the interval, then reads the clock again so the next
                // interval counts from the wake-up time. For example, a pass 8 ms after the last
                // frame sleeps 5 ms.
                if(diffTime < interval) {
                    try {
                        Thread.sleep(interval - diffTime);
                    } catch (Exception e) {
                    }
                    currentFrameTime = System.currentTimeMillis();
                }
                lastFrameTime = currentFrameTime;
                glView.requestRender();
            }
        }
    }

    // OPTION MENU
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu, menu);
        return super.onCreateOptionsMenu(menu);
    }


    /**
     * Only the about item is handled here. It builds an HTML message and makes its links clickable
     * in the dialog.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.about) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            String message = new String();
            message += getApplicationContext().getString(R.string.app_name);
            message += " ";
            message += getApplicationContext().getString(R.string.app_display_version);
            message += "<br> Copyright \u00a9 2011-2023 Alex Morgan, Germany <br>";
            message += "<br> <a href=\"http://play.google.com/store/apps/details?id=com.AlexMorgan.FrequenSee\"> View in Google Play Store </a>";
            message += "<br> <a href=\"https://frequensee.example/privacy\"> View Privacy Policy </a>";
            // show() returns the dialog, and its message TextView exists only once the dialog is
            // shown, so the lookup comes after it.
            TextView aboutTextView = builder.setMessage(Html.fromHtml(message ))
                    .setCancelable(false)
                    .setNeutralButton("OK",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            })
                    .show()
                    .findViewById(android.R.id.message);
            aboutTextView.setMovementMethod(LinkMovementMethod.getInstance());
        }
        System.gc();
        return super.onOptionsItemSelected(item);
    }
    
    // Activity Lifecycle
    
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        // Orientation, full screen and the overlay action bar are set before super.onCreate and
        // setContentView, because window features must be requested before content is added.
        setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        Window window = getWindow();
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                        WindowManager.LayoutParams.FLAG_FULLSCREEN);
        supportRequestWindowFeature(AppCompatDelegate.FEATURE_SUPPORT_ACTION_BAR);
        supportRequestWindowFeature(AppCompatDelegate.FEATURE_SUPPORT_ACTION_BAR_OVERLAY);
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        super.onCreate(savedInstanceState);

        // Make app and resources available
        appContext = getApplicationContext();

        //Create NativeDSP
        dsp = new NativeDSP();
        // Created before the view and before onStart, so the renderer and the capture thread find
        // the static dsp already set.
        dsp.onCreate();

        // The GL view is added into the frame of the inflated layout.
        glView = new FrequenSeeView(getApplication());
        setContentView(R.layout.main);
        FrameLayout mainLayout = findViewById(R.id.layout_id);
        mainLayout.addView(glView);
        
    }
 
    @Override
    public void onDestroy() {
        super.onDestroy();


    }
    
    @Override
    protected void onPause()
    {
        super.onPause();


    }

 
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
            int[] grantResults) 
    {
        // Code 5 is the request code used for the microphone request in onStart and in the retry
        // below.
        switch(requestCode) {
            case 5: { // microphone permission request
                // An empty result array comes from an interrupted request and is treated like a
                // denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    try {
                        audioCapture.startCapture(); // microphone permission was granted
                    } catch(Exception e) {
                       Log.v("FrequenSee", e.getMessage());
                    }
                } else {
        			// permission was not granted
                    if(!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.RECORD_AUDIO)) {
        				showAlertDialog("Cannot initialize audio. Please enable microphone access for FrequenSee in your Android settings!" , new DialogInterface.OnClickListener() {
        					@Override
        					public void onClick (DialogInterface dialog, int which) {
        					}
        				});
        			}
        			else {
        				// ask for access again
                        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO},
                                5);
        			}
        		}
            }
       }
       super.onRequestPermissionsResult(requestCode, permissions, grantResults );
    }

    @Override
    public void onResume() 
    {
        super.onResume();
    }


    
    @Override
    protected void onStart() 
    {
        super.onStart();

        // Check for microphone permission
        boolean permission = true;

        // Runs before the capture thread and the render thread are started.
        this.dsp.initRenderer();

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            permission = false;
            // The request is asynchronous. In this case capture starts in
            // onRequestPermissionsResult, not below.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.RECORD_AUDIO},
                    5);
        }

        // A new capture thread is created on every start, since a Java thread can be started only
        // once.
        audioCapture = new AudioCaptureThread();
        audioCapture.sendFilterTable();

        // start renderer
        renderThread = new RenderThread();
        renderThread.setRunning(true);
        renderThread.start();

        // Capture starts here only when access was already held. Start errors are only logged.
        if(permission) {
            try {
            audioCapture.startCapture();
            }
            catch(Exception e) {
                Log.v("FrequenSee", e.getMessage());
            }
        }
        // keep screen on and go full screen after 2000ms
        handler = new Handler();
        // After 2000 ms the window also keeps the screen on while the activity is shown.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                        WindowManager.LayoutParams.FLAG_FULLSCREEN);

            }
        }, 2000);
    }



    @Override
    public void onStop() {
        // Stop 
        if(FrequenSeeActivity.renderThread != null) {
            // Only clears the flag. The render thread ends by itself after its current pass.
            renderThread.setRunning(false);
            renderThread = null;
        }
        try {
            // Capture is stopped only when microphone access is held, the same condition under
            // which it could have been started.
            if(ContextCompat.checkSelfPermission(this.getApplicationContext(), Manifest.permission.RECORD_AUDIO)
                    == PackageManager.PERMISSION_GRANTED) {
                audioCapture.stopCapture();
            }
        } catch(Exception e) {
           Log.v("FrequenSee", e.getMessage());
        }
        // Runs after capture has stopped, so the capture thread no longer pushes samples into the
        // DSP.
        dsp.cleanup();

        super.onStop();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int mouseAction = event.getAction();
        // touch type codes passed to the native side: 0 down/other, 1 move, 2 up, 3 cancel
        int command = 0;
        // Any other action, such as a second pointer, keeps code 0 like a press.
        switch(mouseAction) {
            case MotionEvent.ACTION_DOWN:
                command = 0;
                break;
            case MotionEvent.ACTION_UP:
                command = 2;
                break;
            case MotionEvent.ACTION_MOVE:
                command = 1;
                break;
            case MotionEvent.ACTION_CANCEL:
                command = 3;
                break;
        }
        dsp.onTouchEvent(command, event.getX(),  event.getY());
        // Returning true consumes every touch event.
        return true;
    }
}
