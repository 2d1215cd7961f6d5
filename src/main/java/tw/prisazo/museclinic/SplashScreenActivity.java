/*
 * Gates entry to ItemListActivity on four runtime permissions: external storage read and write
 * plus coarse and fine location. onCreate checks them with CheckPermission and either opens the
 * list activity at once or asks for the missing ones through GetPermission. The answer arrives in
 * onRequestPermissionsResult, which moves on only when nothing was denied; otherwise it shows a
 * warning and the retry button. A click on that button repeats the same check-or-request step.
 */
package tw.prisazo.museclinic;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class SplashScreenActivity extends Activity {

    // Splash screen timer
    private static int SPLASH_TIME_OUT = 3000;

    TextView textView;
    Button button;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splashscreen);

        // 设置窗口背景
        getWindow().setBackgroundDrawableResource(R.drawable.spring);

        // 找到提示文本框和授权按钮
        textView = (TextView) findViewById(R.id.txtWarning);
        button = (Button) findViewById(R.id.buttonPermission);
        // The button repeats the startup decision, so a user who has meanwhile granted the
        // permissions in system settings goes straight through.
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (CheckPermission()) {
                    Intent intent = new Intent(SplashScreenActivity.this, ItemListActivity.class);
                    startActivity(intent);
                    SplashScreenActivity.this.finish();
                } else {
                    GetPermission();
                }
            }
        });

        // 检查权限
        if (CheckPermission()) {
            Intent intent = new Intent(SplashScreenActivity.this, ItemListActivity.class);
            startActivity(intent);
            // finish removes the splash from the back stack, so pressing Back in the list does not
            // return here.
            SplashScreenActivity.this.finish();
        } else {
            GetPermission();
        }
    }


     //檢查權限

    private boolean CheckPermission() {
       // All four permissions must be granted, and a single missing one returns false. Calling
       // checkSelfPermission on the Activity itself needs API level 23 or above.
       boolean isPermission = true;
       int hasReadStoragePermission = checkSelfPermission(READ_EXTERNAL_STORAGE);
       int hasWriteStoragePermission = checkSelfPermission(WRITE_EXTERNAL_STORAGE);
       int hasReadLocationPermission = checkSelfPermission(ACCESS_COARSE_LOCATION);
       int hasWriteLocationPermission = checkSelfPermission(ACCESS_FINE_LOCATION);

       if (hasReadStoragePermission == PackageManager.PERMISSION_GRANTED
               && hasWriteStoragePermission == PackageManager.PERMISSION_GRANTED
               && hasReadLocationPermission == PackageManager.PERMISSION_GRANTED
               && hasWriteLocationPermission == PackageManager.PERMISSION_GRANTED) {
           //已授權
           isPermission = true;
       } else {
           //未授權
           isPermission = false;
       }

        return isPermission;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // Only the request code passed by GetPermission is handled; any other code is ignored.
            case MY_PERMISSIONS_REQUEST:
                // An interrupted request delivers an empty array, which grants nothing.
                if (grantResults.length == 0) grantResults = new int[] {PackageManager.PERMISSION_DENIED};
                // The first denied entry stops the loop, updates the warning text and reveals the
                // retry button, leaving this activity open.
                for (int i = 0; i < grantResults.length; i++) {
                    if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                        // 未授權
                        textView.setText("權限不足，請重新授權");
                        button.setVisibility(View.VISIBLE);
                        return;
                    }
                }
                // 授權完成，跳轉
                textView.setText("授權完成，跳轉中");
                Intent intent = new Intent(SplashScreenActivity.this, ItemListActivity.class);
                startActivity(intent);
                SplashScreenActivity.this.finish();
                break;
        }
    }

    private final static int MY_PERMISSIONS_REQUEST = 100;

    /**
     * 获取权限
     */
    private void GetPermission() {
        // Only permissions not yet granted are requested, so the dialog asks just for what is
        // missing. The reply comes back to onRequestPermissionsResult under
        // MY_PERMISSIONS_REQUEST.
        List<String> permissionList = new ArrayList<>();
        // check并申請相應權限
        int hasReadStoragePermission = checkSelfPermission(READ_EXTERNAL_STORAGE);
        if (hasReadStoragePermission != PackageManager.PERMISSION_GRANTED) {permissionList.add(READ_EXTERNAL_STORAGE);}
        int hasWriteStoragePermission = checkSelfPermission(WRITE_EXTERNAL_STORAGE);
        if (hasWriteStoragePermission != PackageManager.PERMISSION_GRANTED) {permissionList.add(WRITE_EXTERNAL_STORAGE);}
        int hasReadLocationPermission = checkSelfPermission(ACCESS_COARSE_LOCATION);
        if (hasReadLocationPermission != PackageManager.PERMISSION_GRANTED) {permissionList.add(ACCESS_COARSE_LOCATION);}
        int hasWriteLocationPermission = checkSelfPermission(ACCESS_FINE_LOCATION);
        if (hasWriteLocationPermission != PackageManager.PERMISSION_GRANTED) {permissionList.add(ACCESS_FINE_LOCATION);}

        String[] permissions = new String[permissionList.size()];
        permissionList.toArray(permissions); //将List转为数组
        requestPermissions(permissions, MY_PERMISSIONS_REQUEST);
    }
}
