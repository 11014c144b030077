/*
 * Activity with no behaviour beyond the base onCreate; DfuService names it as its notification
 * target.
 */
package com.example.dfu_tool;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class NotificationActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
