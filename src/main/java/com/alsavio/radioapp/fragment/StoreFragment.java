/*
 * Drives the play/stop button for the radio stream and keeps its state in the "isPlaying"
 * SharedPreferences file. Two booleans in that file share the work: "ikinciKontrol" decides
 * whether a button press sends stop or play and which icon is shown, while "isPlaying" is set by
 * play and stop and cleared on pause. Each action reaches MyService as a start intent with a
 * playStop extra. While the view exists, a phone-state receiver ends the process when a call
 * rings, and a background thread periodically calls reloadShoutCastInfo on the UI thread.
 */
package com.alsavio.radioapp.fragment;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.alsavio.radioapp.MainActivity;
import com.alsavio.radioapp.MyService;
import com.alsavio.radioapp.R;

import java.util.Objects;

@SuppressLint("UseRequireInsteadOfGet")
public class StoreFragment extends Fragment {

    private ImageView playStop;
    /**
     * Mirrors the stored "ikinciKontrol" key: true means the next press stops playback and the
     * icon shows pause.
     */
    private boolean ikinciKontrol = false;
    private SharedPreferences.Editor editor;
    private SharedPreferences pref;
    private BroadcastReceiver broadcastReceiver;
    /**
     * Started in onCreateView by loadNowPlaying and interrupted in onDestroyView.
     */
    private Thread nowPlayingThread;



    public StoreFragment() {
        // Required empty public constructor
    }

    public static StoreFragment newInstance() {
        StoreFragment fragment = new StoreFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getContext is non-null here because onCreate runs after the fragment is attached.
        pref = getContext().getSharedPreferences("isPlaying", Context.MODE_PRIVATE);
        // The field's current value, false on first creation, is the default when the key has
        // never been written.
        ikinciKontrol = pref.getBoolean("ikinciKontrol", ikinciKontrol);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_store, container, false);

        playStop = view.findViewById(R.id.playStopBtn_store);

        // While MainActivity.ilkKontrol is 0, isPlaying is reset to false and ikinciKontrol stored
        // as true; the first-open block below then sees isPlaying false and calls play, so the
        // stored true matches a started stream and the first press stops it.
        if (MainActivity.ilkKontrol == 0){
            setIsPlaying(false);
            editor = pref.edit();
            editor.putBoolean("ikinciKontrol",true);
            editor.apply();
        }


        // Registered for PHONE_STATE below and unregistered in onDestroyView.
        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                // Only the ringing state acts: the stream is stopped only if isPlaying is stored
                // as true, and the process then exits either way.
                if (tm != null && tm.getCallState() == TelephonyManager.CALL_STATE_RINGING) {
                    if (getIsPlaying())
                        stop();
                    System.exit(0);
                }

            }
        };
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("android.intent.action.PHONE_STATE");
        getContext().registerReceiver(broadcastReceiver, intentFilter);

        loadNowPlaying();

        playStop.setOnClickListener(view1 -> {

            // Without a network the stored state and icon stay unchanged and only a message is
            // shown.
            if (isNetworkAvailable()) {
                // Reread from preferences because the first-open code writes the key without
                // updating the field.
                ikinciKontrol = pref.getBoolean("ikinciKontrol",ikinciKontrol);
                // Each press flips the stored value: true sends stop and stores false, false sends
                // play and stores true.
                if (ikinciKontrol) {
                    stop();
                    editor = pref.edit();
                    editor.putBoolean("ikinciKontrol",false);
                    editor.apply();
                } else {
                    play();
                    editor = pref.edit();
                    editor.putBoolean("ikinciKontrol",true);
                    editor.apply();
                }
            } else {
                Toast.makeText(getContext(),
                        "İnternet bağlantınızı kontrol ediniz", Toast.LENGTH_LONG).show();
            }

        });

        // İlk açılış kontrolü
        if (MainActivity.ilkKontrol == 0){
            // After the increment, later view creations, such as returning to this fragment, take
            // the else branch and only restore the icon.
            MainActivity.ilkKontrol = MainActivity.ilkKontrol+1;
            if (getIsPlaying())
                stop();
            else
                play();

        } else {

            // The stored value picks the icon: true shows pause, false shows play, matching what
            // the next press will do.
            ikinciKontrol = pref.getBoolean("ikinciKontrol",ikinciKontrol);

            if (ikinciKontrol) {

                playStop.setImageResource(R.drawable.ic_pause);

            } else {

                playStop.setImageResource(R.drawable.ic_play);
            }


        }

        return view;
    }

    private void loadNowPlaying() {
        // Runs every 20 s (20000 ms). Each pass hops to the UI thread. Failures such as a missing
        // activity are printed, and the loop keeps going until the view is destroyed.
        nowPlayingThread = new Thread() {
            @Override
            public void run() {
                try {
                    while (!isInterrupted()) {
                        try {
                            Objects.requireNonNull(getActivity()).runOnUiThread(() -> reloadShoutCastInfo());
                        } catch (Exception e) {e.printStackTrace();}
                        // An interrupt during the sleep throws InterruptedException, which leaves
                        // the loop through the outer catch; an interrupt between passes is caught
                        // by the isInterrupted check.
                        Thread.sleep(20000);
                    }
                } catch (InterruptedException e) {
                }
            }
        };
        nowPlayingThread.start();
    }

    private void reloadShoutCastInfo() {
        isNetworkAvailable();
    }

    private boolean getIsPlaying() {
        // Defaults to false when the key is absent, for example on first install.
        return pref.getBoolean("isPlaying", false);
    }

    private void setIsPlaying(boolean isPlaying) {
        // apply writes to disk asynchronously, but later reads through the same SharedPreferences
        // see the new value at once.
        editor = pref.edit();
        editor.putBoolean("isPlaying", isPlaying);
        editor.apply();
    }


    /**
     * Stores isPlaying and shows the pause icon without waiting; the service alone decides whether
     * playback starts, for example only if audio focus is granted.
     */
    private void play() {
        setIsPlaying(true);
        Intent intent = new Intent(getContext(), MyService.class);
        intent.putExtra("playStop", "play");
        // startService reaches onStartCommand whether or not the service is already running.
        getContext().startService(intent);
        playStop.setImageResource(R.drawable.ic_pause);
        Toast.makeText(getContext(), "Yükleniyor ...", Toast.LENGTH_LONG).show();

    }

    private void stop() {
        setIsPlaying(false);
        Intent intent = new Intent(getContext(), MyService.class);
        // MyService treats any value other than "play" as stop and tears down its player.
        intent.putExtra("playStop", "stop");
        getContext().startService(intent);
        playStop.setImageResource(R.drawable.ic_play);
        Toast.makeText(getContext(), "Durduruldu...", Toast.LENGTH_LONG).show();
    }


    /**
     * Returns false when there is no connectivity service or no active network; a network that is
     * still connecting counts as available.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager cm =
                (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = null;
        if (cm != null) {
            activeNetwork = cm.getActiveNetworkInfo();
        }
        return activeNetwork != null &&
                activeNetwork.isConnectedOrConnecting();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Each view creation registers a new receiver, and this removes it when the view is
        // destroyed.
        getContext().unregisterReceiver(broadcastReceiver);
        // Ends the polling loop started in loadNowPlaying.
        nowPlayingThread.interrupt();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Only the isPlaying key is cleared here; ikinciKontrol, which drives the button, keeps
        // its value, and no stop intent is sent.
        setIsPlaying(false);
    }
}
