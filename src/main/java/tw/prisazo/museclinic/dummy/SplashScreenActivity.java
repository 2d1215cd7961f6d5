/*
 * Lets the user into the app only once six runtime permissions are granted: camera, external
 * storage read and write, phone state, and coarse and fine location. onCreate checks them at once
 * with CheckPermission. If all are granted it starts ItemDetailFragment; otherwise GetPermission
 * asks only for the missing ones. The system's answer arrives in onRequestPermissionsResult, which
 * either moves on or shows a warning and the button. The button repeats the same check-or-request
 * step, so the user can retry after a denial. Each path that moves on calls finish, which removes
 * this activity from the back stack.
 */
package tw.prisazo.museclinic.dummy;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import tw.prisazo.museclinic.ItemDetailFragment;
import tw.prisazo.museclinic.R;

public class SplashScreenActivity extends Activity {

    // Splash screen timer
    private static int SPLASH_TIME_OUT = 3000;
    Button button;
    TextView textView;

    // 定義一個整數，作為授權結果的回傳值依據，
    // 例如之後的多個權限要求，就可以透過這個數值來判斷是不是自己的需求！
    private static final int MY_PERMISSIONS_REQUEST = 100;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splashscreen);

        getWindow().setBackgroundDrawableResource (R.drawable.prisazo);
        textView = (TextView)findViewById(R.id.txtWarning);
        button = (Button)findViewById(R.id.buttonPermission);
        button.setOnClickListener(new Button.OnClickListener() {
            //點擊後執行內容
            @Override
            public void onClick(View v) {
                // Checks again at click time rather than relying on the last result, so a
                // permission granted since the last request is seen and leads straight on.
                if (CheckPermission()){
                    Intent i = new Intent(SplashScreenActivity.this, ItemDetailFragment.class);
                    startActivity(i);
                    finish();
                }else {
                    GetPermission();
                }
            }
        });
        // Runs on every creation, so a user who has already granted all six goes straight on
        // without seeing the warning or pressing the button.
        if (CheckPermission()){

            startActivity(new Intent(this, ItemDetailFragment.class));
            finish();
        }else {
            GetPermission();
        }



    }
    /**
     * Each check can only clear the flag, never set it, so the result is true only when all six
     * are granted. For example, a single missing location permission makes it false. The six here
     * match those in GetPermission, so the two lists must be changed together.
     */
    private boolean CheckPermission(){
        boolean iHavePermission = true;
        if (checkSelfPermission(Manifest.permission.CAMERA) !=
                PackageManager.PERMISSION_GRANTED) {
            /* 沒有給過權限 */
            iHavePermission = false;
        }
        if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            /* 沒有給過權限 */
            iHavePermission = false;
        }
        if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            /* 沒有給過權限 */
            iHavePermission = false;
        }
        if (checkSelfPermission(Manifest.permission.READ_PHONE_STATE) !=
                PackageManager.PERMISSION_GRANTED) {
            /* 沒有給過權限 */
            iHavePermission = false;
        }
        if (checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) !=
                PackageManager.PERMISSION_GRANTED) {
            /* 沒有給過權限 */
            iHavePermission = false;
        }
        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) !=
                PackageManager.PERMISSION_GRANTED) {
            /* 沒有給過權限 */
            iHavePermission = false;
        }
        return iHavePermission;
    }

    // 這裡是權限的使用者回應，也就是當使用者允許或 Reject 之後，所觸發的事件
    // 透過 requestCode 這個整數來判斷要求的是什麼事情
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Answers tagged with any other request code are not from GetPermission and are ignored.
        if (requestCode != MY_PERMISSIONS_REQUEST) {
            return;
        }

            //判斷權限是否遭到拒絕
        // An empty result array, as when the request is interrupted, grants nothing.
        if (grantResults.length == 0) grantResults = new int[] {PackageManager.PERMISSION_DENIED};
        for(int i = 0; i < grantResults.length; i++){
            // One denial is enough to stop here and show the retry button.
            if (grantResults[i] == PackageManager.PERMISSION_DENIED){
                textView.setText("權限不足，請重新授權");
                button.setVisibility(View.VISIBLE);
                return;
            }
        }
        // Reached only when no entry was denied. The array covered the permissions that
        // GetPermission found missing, so all six should now be held.
        textView.setText("授權完成，跳轉中");
        startActivity(new Intent(this, ItemDetailFragment.class));
        finish();

    }
    /**
     * Asks only for permissions not yet granted. Because it is called only after CheckPermission
     * returns false, at least one entry is added. The request carries MY_PERMISSIONS_REQUEST so
     * that onRequestPermissionsResult can recognise its answer.
     */
    private void GetPermission(){
        List<String> permissionList = new ArrayList<String>();
        if (checkSelfPermission(Manifest.permission.CAMERA) !=
                PackageManager.PERMISSION_GRANTED) {
                permissionList.add(Manifest.permission.CAMERA);
        }
        if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            permissionList.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        }
        if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            permissionList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        if (checkSelfPermission(Manifest.permission.READ_PHONE_STATE) !=
                PackageManager.PERMISSION_GRANTED) {
            permissionList.add(Manifest.permission.READ_PHONE_STATE);
        }
        if (checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) !=
                PackageManager.PERMISSION_GRANTED) {
            permissionList.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        }
        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) !=
                PackageManager.PERMISSION_GRANTED) {
            permissionList.add(Manifest.permission.ACCESS_FINE_LOCATION);
        }
        // The array is sized to the list, so toArray fills it in place. For example, three missing
        // permissions give a three-element request.
        String[] permissions = new String[permissionList.size()];
        permissionList.toArray(permissions);
        requestPermissions(permissions, MY_PERMISSIONS_REQUEST);
    }
}
