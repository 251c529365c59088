/*
 * Starts the app by restoring saved state, starting analytics and then either forwarding cached
 * server content to Res or showing a gallery of three bundled images. When no content is cached
 * and no "pl" extra is set, an AsyncTaskServer request fetches the content in the background while
 * a spinner blocks the screen. A good reply is cached and forwarded the same way. Otherwise the
 * arrow buttons cycle a shared index over the images, and that index picks the image to save to
 * external storage or to set as the wallpaper.
 */
package com.sydarex.winners;

import android.app.ProgressDialog;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.RequiresApi;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.yandex.metrica.YandexMetrica;
import com.yandex.metrica.YandexMetricaConfig;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class MainActivity extends AppCompatActivity {

    /**
     * Bound in onCreate after setContentView: the arrows change the shown image, save writes it to
     * storage and fon sets it as the wallpaper.
     */
    private ImageView left, right, save, fon, photo;
    private SharedPreferences sharedPreferences;
    /**
     * Stays true until the first launch writes false under "open_app".
     */
    private boolean isFirstApplicationLaunch = true;
    /**
     * Server reply cached under "content"; a non-empty value sends the user straight to Res on the
     * next launch.
     */
    private String content = "";
    private OkHttpClient client = new OkHttpClient();
    private ProgressDialog pg;
    /**
     * Set to 1 when there is no network, the request cannot be started, or the reply is the "400"
     * marker.
     */
    private int checking = 0;
    /**
     * Taken from the "pl" extra; any nonzero value stops the fetch when nothing is cached.
     */
    private int info = 0;
    /**
     * Three bundled images; position always stays in 0..2 to index this array.
     */
    private int[] background = {R.drawable.e1, R.drawable.e2, R.drawable.e3};
    /**
     * Shared by all four click listeners, so save and wallpaper always use the image last shown by
     * the arrows.
     */
    private int position = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sharedPreferences = getPreferences(Context.MODE_PRIVATE);
        // A missing key defaults to true, so a fresh install counts as the first launch.
        isFirstApplicationLaunch = sharedPreferences.getBoolean("open_app", true);
        content = sharedPreferences.getString("content", "");

        try {
            // getIntExtra gives 0 when the extra is absent.
            info = getIntent().getIntExtra("pl", 0);
        } catch (Exception e) {

        }
        FacebookSdk.sdkInitialize(MainActivity.this);
        AppEventsLogger.activateApp(getApplicationContext());

        YandexMetricaConfig.Builder configBuilder = YandexMetricaConfig.newConfigBuilder("YOUR_APPMETRICA_API_KEY");
        // On later launches AppMetrica is told to treat its first activation as an update, not a
        // new install.
        if (isFirstApplicationLaunch == false) {
            configBuilder.handleFirstActivationAsUpdate(true);
        }
        YandexMetricaConfig config = configBuilder.build();
        YandexMetrica.activate(getApplicationContext(), config);
        YandexMetrica.enableActivityAutoTracking(getApplication());

        // Written only after the analytics config has read the old value; commit writes
        // synchronously.
        if (isFirstApplicationLaunch == true) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean("open_app", false);
            editor.commit();
        }

        if (content.equals("") && content.length() < 10) {
            // The fetch runs only with no "pl" extra and an active network; otherwise the gallery
            // stays on screen.
            if (info == 0) {
                if (isNetworkConnected()) {
                    try {
                        new AsyncTaskServer().execute("https://content.example/res.php?id=img");
                    } catch (Exception e) {
                        checking = 1;
                    }
                } else {
                    checking = 1;
                }
            }
        } else {
            // With content cached, no request is made: the text goes to Res as "res" and this
            // activity is finished.
            Intent intent = new Intent(MainActivity.this, Res.class);
            intent.putExtra("res", content);
            startActivity(intent);
            finish();
        }
        setContentView(R.layout.activity_main);
        left = findViewById(R.id.left);
        right = findViewById(R.id.right);
        save = findViewById(R.id.save);
        fon = findViewById(R.id.fon);
        photo = findViewById(R.id.photo);
        left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Wraps backwards: position 0 becomes 2, and 1 becomes 0.
                if (position == 0) {
                    position = 2;
                } else {
                    position = position - 1;
                }
                // setBackground needs API 16; older devices use setBackgroundDrawable.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    photo.setBackground(getResources().getDrawable(background[position]));
                } else {
                    photo.setBackgroundDrawable(getResources().getDrawable(background[position]));
                }
            }
        });
        right.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Wraps forwards: position 2 becomes 0, and 0 becomes 1.
                if (position == 2) {
                    position = 0;
                } else {
                    position = position + 1;
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    photo.setBackground(getResources().getDrawable(background[position]));
                } else {
                    photo.setBackgroundDrawable(getResources().getDrawable(background[position]));
                }
            }
        });
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // On API 23+ the permissions are requested, but the request is asynchronous, so
                // the file write below runs without waiting for the answer.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    Check_Permission();
                }
                // Bitmap of the image currently selected by position.
                Bitmap bitmap = ((BitmapDrawable) getResources().getDrawable(background[position])).getBitmap();
                String root = Environment.getExternalStorageDirectory().toString();
                // Named from the current time in milliseconds, so each save creates a new
                // "<millis>.png" file in the storage root.
                String imageName = System.currentTimeMillis() + ".png";
                File file = new File(root, imageName);
                OutputStream outstr;
                try {
                    // Получение потока вывода для сохранения файла.
                    outstr = new FileOutputStream(file);
                    // Сохранение растрового изображения на выходной поток. (Собственно запись в файл)
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, outstr);
                    // Закрытие потока.
                    outstr.flush();
                    outstr.close();
                } catch (IOException e) {
                    // On an IOException a failure toast is shown, and the return skips the success
                    // toast.
                    Toast toast = Toast.makeText(getApplicationContext(), "Image not saved in external storage.", Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                    return;
                }
                Toast toast = Toast.makeText(getApplicationContext(), "Image saved in external storage.", Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }
        });
        fon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    Check_Permission();
                }
                WallpaperManager wallpaperManager = WallpaperManager.getInstance(MainActivity.this);
                // Uses the same image that save would write.
                Bitmap bitmap = ((BitmapDrawable) getResources().getDrawable(background[position])).getBitmap();
                try {
                    // setBitmap throws IOException on failure, which leads to the failure toast.
                    wallpaperManager.setBitmap(bitmap);
                    Toast toast = Toast.makeText(getApplicationContext(), "The picture is set wallpaper.", Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                } catch (IOException e) {
                    Toast toast = Toast.makeText(getApplicationContext(), "The picture is not set wallpaper.", Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                }
            }
        });
    }

    @RequiresApi(api = Build.VERSION_CODES.M)
    public void Check_Permission() {
        // Request code 999 tags this request in any permission result callback.
        ActivityCompat.requestPermissions(MainActivity.this, new String[]{android.Manifest.permission.SET_WALLPAPER, android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.READ_EXTERNAL_STORAGE}, 999);
    }

    /**
     * onPreExecute shows the spinner on the UI thread, doInBackground makes the blocking HTTP
     * call, and onPostExecute handles the reply back on the UI thread.
     */
    private class AsyncTaskServer extends AsyncTask<String, String, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            ProgressShow();
        }

        @Override
        protected String doInBackground(String... param) {
            try {
                Request request = new Request.Builder()
                        .url(HttpUrl.parse(param[0]))
                        .build();

                Response response = client.newCall(request).execute();
                if (!response.isSuccessful()) {
                    // The body is never read on this path, so closing releases the connection.
                    response.close();
                    return "400";
                }
                // string() reads the whole body and closes the response.
                return response.body().string();
            } catch (IOException e) {
                return "400";
            }
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // Dismisses the dialog that ProgressShow stored in pg before onPreExecute finished.
            pg.dismiss();
            // A body that is exactly "400" is also treated as a failure.
            if (result.equals("400")) {
                checking = 1;
            } else {
                // content is still empty here, because the fetch only starts on the empty-cache
                // path, so the trimmed reply gets cached.
                if (content.equals("")) {
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putString("content", result.trim());
                    editor.commit();
                }
                Intent intent = new Intent(MainActivity.this, Res.class);
                // The same trimmed text as the cached value, so this launch and later launches
                // pass Res the same extra.
                intent.putExtra("res", result.trim());
                startActivity(intent);
                finish();
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Resumes the AppMetrica reporter session as the activity comes to the front.
        YandexMetrica.getReporter(getApplicationContext(), "YOUR_APPMETRICA_API_KEY").resumeSession();
    }

    @Override
    public void onPause() {
        // Pauses the session before super.onPause, matching the resume in onResume.
        YandexMetrica.getReporter(getApplicationContext(), "YOUR_APPMETRICA_API_KEY").pauseSession();
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

    }

    public boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // Any active network counts as connected; with none, getActiveNetworkInfo returns null.
        return cm.getActiveNetworkInfo() != null;
    }

    public void ProgressShow() {
        // Each call makes a new dialog in pg; it cannot be cancelled, so the user waits until
        // onPostExecute dismisses it.
        pg = new ProgressDialog(MainActivity.this);
        pg.setMessage("Loading...");
        pg.setIndeterminate(false);
        pg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        pg.setCancelable(false);
        pg.show();
    }
}
