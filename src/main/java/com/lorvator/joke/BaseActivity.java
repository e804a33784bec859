package com.lorvator.joke;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * Holds the jokes server client that the activity's fragments share.
 */
public abstract class BaseActivity extends AppCompatActivity {

    private IoApi mIoApi;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Created before the fragments are restored, as they ask for data once they start.
        mIoApi = new IoApi(getApplicationContext());
        super.onCreate(savedInstanceState);
    }

    public IoApi getIoApi() {
        return mIoApi;
    }
}
