/*
 * Shows weather readings scraped line by line from a web page, plus a satellite image, and keeps
 * re-reading the page while the activity lives. onCreate binds the views, queues a one-shot
 * AsyncTask that reads the page once and then loads the image, and starts a thread that re-reads
 * the same page every second. Both readers skip fixed counts of lines, take whole lines with every
 * space removed, and post each value to its TextView through runOnUiThread. Both also derive
 * txtFlat by adding 13 minutes to the txtSunset value. The readers share only the view fields, and
 * onDestroy interrupts the thread.
 */
package com.bravimex.onur.meteo;

import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.v7.app.AppCompatActivity;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

public class MainActivity extends AppCompatActivity {


    /**
     * These are bound once in onCreate and written only inside runOnUiThread runnables, from both
     * the task and the polling thread, so whichever post runs last decides the shown text.
     */
    TextView txtTarih, txtSaat, txtNem, txtSicaklik, txtSunset, txtFlat, txtRuzgar;
    ImageView imgSat;
    /**
     * Kept so onDestroy can interrupt the polling loop.
     */
    Thread thr;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // These lookups must follow setContentView; before it, findViewById has no layout to
        // search and returns null.
        txtTarih = (TextView) findViewById(R.id.txtTarih);
        txtSaat = (TextView) findViewById(R.id.txtSaat);
        txtNem = (TextView) findViewById(R.id.txtNem);
        txtSicaklik = (TextView) findViewById(R.id.txtSicaklik);
        txtSunset = (TextView) findViewById(R.id.txtSunset);
        txtFlat = (TextView) findViewById(R.id.txtFlat);
        txtRuzgar = (TextView) findViewById(R.id.txtRuzgar);


        imgSat = (ImageView) findViewById(R.id.imgSat);

        // Queued before the polling thread exists, so the first reading normally comes from this
        // task while the thread is still in its first one-second sleep.
        networkOperation();

        // The page fetches below run on the polling thread and on the task's pool thread, so
        // neither rests on this relaxed main-thread policy.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        // With portrait fixed, rotation doesn't recreate the activity. Each onCreate starts
        // another polling thread and another task; onDestroy stops the thread.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        thr = new Thread() {
            @Override
            public void run() {
                	
                try {
                    // The loop ends only on interruption; the catch at the bottom ends it
                    // silently. The sleep starts when the fetch has finished.
                    while (!isInterrupted()) {
                        // The pause comes before the fetch, so the thread's first read starts one
                        // second after thr.start().
                        Thread.sleep(1000);

                        {
                            // The connection and every readLine run on this thread; each
                            // setText is posted to the UI thread.
                            new Runnable() {
                                // This run() is called directly rather than posted or started, so
                                // a return inside it ends only the current poll; the while loop
                                // then sleeps and fetches again.
                                @Override
                                public void run() {



                                   URL url = null;
                                   try {
                                       url = new URL("http://meteo.ankara.edu.tr");
                                   } catch (MalformedURLException e) {
                                       e.printStackTrace();
                                   }
                                   URLConnection con = null;
                                        try {
                                            con = url.openConnection();
                                        } catch (IOException e) {
                                            e.printStackTrace();
                                        }
                                   InputStream in = null;
                                        try {
                                            in = con.getInputStream();
                                        } catch (IOException e) {
                                            e.printStackTrace();
                                            // Without a stream there is nothing to read, so this
                                            // poll is dropped and the views keep the texts from
                                            // the last successful read.
                                            return;
                                        }
                                   // InputStreamReader uses the platform default charset; readLine
                                   // returns null once the page ends, which the null checks below
                                   // treat as a short page.
                                   BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                                    // Each value sits at a fixed line of the page; the lines in between are skipped
                                    for(int i = 0;i<16;i++) {
                                        try {
                                            reader.readLine();
                                        } catch (IOException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                    String data = null;
                                    try {
                                        data = reader.readLine();

                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }

                                    // A missing line ends the poll before any view is touched, so
                                    // a short page leaves the previous texts in place.
                                    if (data == null) return;
                                    // Every space is removed, not just the ends, so " 12 . 05 "
                                    // becomes "12.05".
                                    final String tarih = data.replace( " " ,"");

                                    // The fields are set in page order, each in its own post.
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            txtTarih.setText(tarih);
                                        }
                                    });


                                    for(int i = 0;i<8;i++) {
                                        try {
                                            reader.readLine();
                                        } catch (IOException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                   String saatData = null;
                                    try {
                                        saatData = reader.readLine();

                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                   // From here on, a null return leaves the fields already posted
                                   // by this poll updated and the later ones unchanged, so the
                                   // screen can show values from two different polls.
                                   if (saatData == null) return;
                                   final String saat = saatData.replace( " " ,"");


                                   runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            txtSaat.setText(saat);
                                        }
                                    });

                                    for(int i = 0;i<14;i++) {
                                        try {
                                            reader.readLine();
                                        } catch (IOException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                   String stData = null;
                                    try {
                                        stData = reader.readLine();

                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }


                                   if (stData == null) return;
                                   final String st = stData.replace( " " ,"");
                                   runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            txtSunset.setText(st);
                                        }
                                    });

                                    for(int i = 0;i<5;i++) {
                                        try {
                                            reader.readLine();
                                        } catch (IOException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                    String sicakData = null;
                                    try {
                                        sicakData = reader.readLine();

                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }


                                   if (sicakData == null) return;
                                   final String sicak = sicakData.replace( " " ,"");
                                   runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            txtSicaklik.setText(sicak + " \u00b0C");
                                        }
                                    });


                                    for(int i = 0;i<6;i++) {
                                        try {
                                           reader.readLine();
                                        } catch (IOException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                    String nemData = null;
                                    try {
                                        nemData = reader.readLine();

                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }

                                   if (nemData == null) return;
                                   final String nem = nemData.replace( " " ,"");
                                   runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {

                                            txtNem.setText(nem + " %");
                                        }

                                    });

                                    for(int i = 0;i<13;i++) {
                                        try {
                                            reader.readLine();
                                        } catch (IOException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                   String ruzgarData = null;
                                    String yonData = null;
                                    try {
                                        ruzgarData = reader.readLine();

                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                    try {
                                        yonData = reader.readLine();

                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                   // Both lines are required; if either is missing, neither
                                   // txtRuzgar nor txtFlat changes in this poll.
                                   if (ruzgarData == null || yonData == null) return;
                                   final String ruzgar = ruzgarData.replace( " " ,"");
                                   final String yon = yonData.replace( " " ,"");
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            txtRuzgar.setText(ruzgar +" "+ yon +" m/s");
                                        }
                                    });

                                    try {
                                        // One more line is read and discarded before closing;
                                        // closing the BufferedReader also closes the
                                        // InputStreamReader and the connection's stream under it.
                                        reader.readLine();
                                        reader.close();
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }

                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Sunset time plus 13 minutes
                                            String stSaat = st.substring(0,2);

                                            // st must have digits at positions 0–1 and 3–4 once
                                            // spaces are stripped, as in "19:52"; otherwise
                                            // substring or parseInt throws on the UI thread.
                                            int stDakika = Integer.parseInt(st.substring(3,5));

                                            int sonuc = stDakika + 13;
                                            // Worked case "19:52": 52 + 13 = 65 ≥ 60, so the hour
                                            // becomes 19 + 1 = 20 and the minute 65 − 60 = 5,
                                            // giving "20:5"; "18:40" gives 53 and "18:53".
                                            if( sonuc >= 60) {
                                                int flatSaat = Integer.parseInt(stSaat) + 1;
                                                txtFlat.setText( flatSaat +":" + (sonuc-60));
                                            }else {


                                                // No carry, so stSaat is used as the raw
                                                // two-character text, leading zero included, while
                                                // the carry branch prints the parsed number.
                                                txtFlat.setText(stSaat + ":" + sonuc);
                                            }
                                        }
                                    });

                                }
                            }.run();
                        }

                    }
                } catch (InterruptedException e) {
                }
            }
        };

        // Started after the task is queued; the two run on different threads and may read the page
        // at the same time.
        thr.start();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // If the thread is sleeping, interrupt() makes sleep throw InterruptedException and run()
        // returns; if it is mid-fetch, the flag stays set and the while test stops the loop once
        // that poll ends.
        thr.interrupt();
    }



    /**
     * THREAD_POOL_EXECUTOR runs the task on AsyncTask's shared pool rather than the default serial
     * executor, so it does not wait behind other queued tasks.
     */
    private void networkOperation() {
        new LongBackgroundOperationAsyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Does one read of the same page lines as the polling thread, then loads the satellite image
     * on the UI thread once that read has returned.
     */
    public class LongBackgroundOperationAsyncTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... voids) {


            // All failures land in the single catch below, including a null line from a short
            // page, where replace throws NullPointerException; fields posted before the failure
            // stay set.
            try {

                URL url = new URL("http://meteo.ankara.edu.tr");
                URLConnection con = url.openConnection();
                InputStream in = con.getInputStream();
                BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                String data = null;
                //DATE

                for (int i = 0; i < 16; i++) reader.readLine();
                data = reader.readLine();
                final String tarih = data.replace( " " ,"");
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        txtTarih.setText(tarih);
                    }
                });
                //HOUR
                for (int i = 0; i < 8; i++) reader.readLine();
                data = reader.readLine();
                final String saat = data.replace( " " ,"");
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        txtSaat.setText(saat);
                    }
                });
                for (int i = 0; i < 14; i++) reader.readLine();
                data = reader.readLine();
                final String st = data.replace( " " ,"");
                //SUNSET
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        txtSunset.setText(st);
                    }
                });
                //TEMP
                for (int i = 0; i < 5; i++) reader.readLine();
                data = reader.readLine();
                final String sicak = data.replace( " " ,"");
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        txtSicaklik.setText(sicak + " \u00b0C");
                    }
                });

                //HUMIDITY
                for (int i = 0; i < 6; i++) reader.readLine();
                data = reader.readLine();
                final String nem = data.replace( " " ,"");
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        txtNem.setText(nem + " %");
                    }
                });
                //WIND
                for (int i = 0; i < 13; i++) reader.readLine();
                data = reader.readLine();
                final String ruzgar = data.replace( " " ,"");
                data = reader.readLine();
                final String yon = data.replace( " " ,"");
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        txtRuzgar.setText(ruzgar +" "+ yon +" m/s");
                    }
                });
                //FLAT
                runOnUiThread(new Runnable() {
                    // Same 13-minute sum as in the polling loop, with the same two-digit form
                    // required of st.
                    @Override
                    public void run() {
                        String stSaat = st.substring(0,2);

                        int stDakika = Integer.parseInt(st.substring(3,5));

                        int sonuc = stDakika + 13;
                        if( sonuc >= 60) {
                            int flatSaat = Integer.parseInt(stSaat) + 1;
                            txtFlat.setText( flatSaat +":" + (sonuc-60));
                        }else {


                            txtFlat.setText(stSaat + ":" + sonuc);
                        }
                    }
                });

            } catch (Exception e) {
                // Catching here lets doInBackground return null normally, so onPostExecute still
                // runs and the image loads even when the read failed.
                e.printStackTrace();
            }


            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {


            // onPostExecute runs on the UI thread; DiskCacheStrategy.NONE stores nothing on disk,
            // so each load of this image goes back to the network unless Glide's memory cache
            // already holds it.
            Glide.with(getApplicationContext())
                    .load("https://api.sat24.com/animated/TU/infraPolair/1/Turkey%20Standard%20Time/2819129")
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .into(imgSat);


        }

        /**
         * Left empty, so cancelling the task undoes none of the texts already posted.
         */
        @Override
        protected void onCancelled() {


        }
    }
}
