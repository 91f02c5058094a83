/*
 * Walks the user through two prompts, the RECORD_AUDIO permission and then the system's
 * screen-capture consent. The consent's result Intent goes to CastService, and the activity closes
 * either way.
 */
package com.he.ardc;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.media.projection.MediaProjectionManager;
import android.os.Bundle;

public class MainActivity extends Activity {
    private static final int REQUEST_RECORD_AUDIO = 1;
    /**
     * Request codes tell apart the permission answer and the consent result that come back to this
     * activity.
     */
    private static final int REQUEST_MEDIA_PROJECTION = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, REQUEST_RECORD_AUDIO);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        MediaProjectionManager mediaProjectionManager = (MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE);
        startActivityForResult(mediaProjectionManager.createScreenCaptureIntent(), REQUEST_MEDIA_PROJECTION);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a granted consent to this request starts the service; a cancel or any other result
        // still reaches finish().
        if (requestCode == REQUEST_MEDIA_PROJECTION && resultCode == RESULT_OK) {
            CastService.start(this, data);
        }
        // Casting, if started, runs in CastService, so the activity is not kept open.
        finish();
    }
}
