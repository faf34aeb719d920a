/*
 * Holds a single static OkHttp client the screens share for requests, and stores the application
 * context statically on start.
 */
package pl.prinelio.rakbookapp;

import android.app.Application;
import android.content.Context;

import okhttp3.OkHttpClient;

public class PrinelioApp extends Application {
    public static OkHttpClient client = new OkHttpClient();

    public static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        PrinelioApp.context = this;

    }

}
