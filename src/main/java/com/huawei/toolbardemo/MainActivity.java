package com.huawei.toolbardemo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/** The launcher: hands on to WebActivity with the extras it reads. */
public class MainActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = new Intent(this, WebActivity.class);
        intent.putExtra("linkid", -1);
        startActivity(intent);
        finish();
    }
}
