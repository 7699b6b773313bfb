/*
 * Test screen with a button that shows a "Clicked" toast. It also has an image view that is passed
 * to a LoadingAnimator built from the frame drawables in the main_loading array. The animator's
 * listener logs start, end and repeat under the tag "TestActivity".
 */
package com.talrovik.lthydzcsc.mybluetooth;

import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.talrovik.lthydzcsc.scalebluetoothES.R;

import unnamed.LoadingAnimator;

public class TestActivity extends AppCompatActivity {
    /**
     * Copies the resource ids of the main_loading typed array into an int array, keeping their
     * order. An entry that is not a resource yields -1. The TypedArray is recycled before
     * returning, as is required once its values have been read.
     */
    private int[] loadingFrameIds() {
        TypedArray typedArray = getResources().obtainTypedArray(R.array.main_loading);
        int len = typedArray.length();
        int[] idArr = new int[len];

        for (int i = 0; i < len; i++) {
            idArr[i] = typedArray.getResourceId(i, -1);
        }

        typedArray.recycle();
        return idArr;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test);
        ImageView dotsLoadingView = findViewById(R.id.dotsLoadingView);
        findViewById(R.id.testBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast.makeText(TestActivity.this, "Clicked", Toast.LENGTH_SHORT).show();
            }
        });
        // The frame ids come from loadingFrameIds in array order. The other constructor arguments
        // are passed as given.
        LoadingAnimator animator = new LoadingAnimator(dotsLoadingView, loadingFrameIds(), 50, true);
        // Each callback only writes a debug-level log line and does not touch the views.
        animator.setListener(new LoadingAnimator.Listener() {
            @Override
            public void onStart() {
                Log.d("TestActivity", "start");
            }

            @Override
            public void onEnd() {
                Log.d("TestActivity", "end");
            }

            @Override
            public void onRepeat() {
                Log.d("TestActivity", "repeat");
            }
        });
    }
}
