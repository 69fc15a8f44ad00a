/*
 * Hosts a WebView page loaded from the app's assets on top of a camera preview TextureView, and
 * relays the page's JSON action messages to camera control and to a headless fragment that handles
 * engine, recording, photo and delete operations. onCreate sets up the window, worker executor,
 * views and fragment, then loads the intent's "url" extra once it is prefixed with the asset root
 * and accepted by toAssetUrl. The camera is built only after the first layout pass gives the
 * TextureView a size, and only once camera permission is granted. Page calls enter through
 * JSInterface.androidAction into dealjsAction, and results return through recBack, which posts
 * javaToJs to the UI thread. onPause and onResume stop and start the camera, and onDestroy
 * releases the executor, camera and WebView.
 */
package com.ELVILIA.aigxPractice.cameraView;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.util.Log;
import android.view.TextureView;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.ELVILIA.aigxPractice.R;
import com.ELVILIA.aigxPractice.cameraView.camera.CameraHelper;
import com.ELVILIA.aigxPractice.record.PermissionResultFragment2;
import com.example.aigxsoundengine.JsonMapHelper;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MainActivity extends AppCompatActivity
    implements ViewTreeObserver.OnGlobalLayoutListener {
  private static final String TAG = "MainActivity";
  /**
   * Passed to the camera builder as its specific camera id; initCamera calls switchCamera right
   * after building.
   */
  private static final String CAMERA_ID = "1";
  private static final int PROCESS_INTERVAL = 30;
  /**
   * Request code matched in onRequestPermissionsResult to recognise the camera permission reply.
   */
  private static final int ACTION_REQUEST_PERMISSIONS = 0x001;
  private static final String[] NEEDED_PERMISSIONS = new String[] {
      Manifest.permission.CAMERA,
  };
  private ExecutorService imageProcessExecutor;
  public WebView myWebview;
  private TextureView textureView;
  /**
   * Assigned in addPermissionFragment during onCreate; dealjsAction and the button handlers call
   * it directly and rely on that having run.
   */
  PermissionResultFragment2 permissionResultFragment2=null;
  @Override
  protected void onCreate(Bundle savedInstanceState) {

    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_main);
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);   //锁定当前屏幕方向

    imageProcessExecutor = Executors.newSingleThreadExecutor();
    initView();
    addPermissionFragment();
    Intent intent = getIntent();
    String url = intent.getStringExtra("url");
    String key = intent.getStringExtra("key");
    String ver = intent.getStringExtra("ver");

    //加载网页
    myWebview.setWebChromeClient(new WebChromeClient());

    // 允许js
    myWebview.getSettings().setJavaScriptEnabled(true);
    // 注册JS接口，网页通过 JSInterface.androidAction 传参
    myWebview.addJavascriptInterface(new JSInterface(),"JSInterface");
    Log.d(TAG, "onCreate: "+url);
    url="file:///android_asset"+url;
    Log.d(TAG, "onCreate: "+url);
    String assetUrl = toAssetUrl(url);
    // On rejection onCreate returns early, leaving the views and fragment set up but no page
    // loaded.
    if (assetUrl == null) {
      Log.d(TAG, "onCreate: invalid url "+url);
      return;
    }
    myWebview.loadUrl(assetUrl);
  }

  private static String toAssetUrl(String url) {
    try {
      URI uri = new URI(url).normalize();
      String path = uri.getPath();
      if (!"file".equals(uri.getScheme()) || uri.getRawAuthority() != null
          || path == null || !path.startsWith("/android_asset/")) {
        return null;
      }
      // Any ".." segment that normalize could not fold away is refused.
      for (String segment : path.split("/")) {
        if (segment.equals("..")) {
          return null;
        }
      }
      return uri.toString();
    } catch (URISyntaxException e) {
      return null;
    }
  }


//  这些Json都是需要遵循一定的约定的
  public void dealjsAction(String dataJson){
    Log.d(TAG, "sgmsgmsgmsgmsg"+dataJson);
    HashMap hashData = JsonMapHelper.parseJSONString(dataJson);
    String actionJs = hashData.get("action").toString();
    Object param = hashData.get("param");

    if (actionJs.equals("jslog"))   {
      Log.d(TAG, "js-Log: "+param);
    }
    if (actionJs.equals("startEngine"))   {
      String type = ((HashMap<?, ?>) param).get("type").toString();
      // Fragment calls such as this run directly on the bridge thread, not on the UI thread.
      permissionResultFragment2.startEngine(type);
    }
    if (actionJs.equals("stopEngine"))   {
      permissionResultFragment2.endEngine();
    }
    if (actionJs.equals("beginRecord"))   {
      permissionResultFragment2.beginRecord();
    }
    if (actionJs.equals("endRecord"))   {
      permissionResultFragment2.stopRecord();

    }
    if (actionJs.equals("deletePath"))   {
      String path = ((HashMap<?, ?>) param).get("path").toString();
      permissionResultFragment2.delete(path);
    }
    if (actionJs.equals("setAlpha"))   {
      // Alpha is given in thousandths: 800 becomes 0.8f, the same opacity initView sets.
      Integer alpha = Integer.parseInt(((HashMap<?, ?>) param).get("alpha").toString());
      runOnUiThread(new Runnable() {
                      @Override
                      public void run() {
                        myWebview.setAlpha((float) (alpha/1000.0));

                      }
                    }
      );
    }
    if (actionJs.equals("toPhoto"))   {
      String path = ((HashMap<?, ?>) param).get("path").toString();
      permissionResultFragment2.toPhoto(path);
    }

    if (actionJs.equals("startCamera"))   {
      runOnUiThread(new Runnable() {
                      @Override
                      public void run() {
                        // cameraHelper stays null until layout and permission have completed, so
                        // an earlier startCamera or stopCamera does nothing.
                        if (cameraHelper != null) {
                          cameraHelper.start();
                        }

                      }
                    }
      );
    }
    if (actionJs.equals("stopCamera"))   {
      runOnUiThread(new Runnable() {
                      @Override
                      public void run() {
                        if (cameraHelper != null) {
                          cameraHelper.stop();
                        }

                      }
                    }
      );
    }
    if (actionJs.equals("back"))   {
      runOnUiThread(new Runnable() {
                      @Override
                      public void run() {
                        finish();

                      }
                    }
      );
    }
    if (actionJs.equals("switchCamera"))   {
      runOnUiThread(new Runnable() {
                      @Override
                      public void run() {
                        // Reuses the button handler; its View argument is not read.
                        switchCamera(null);

                      }
                    }
      );
    }



  };
  /**
   * Exposed to the page as the global "JSInterface"; only the annotated androidAction is callable
   * from script.
   */
  private final class JSInterface {
    @JavascriptInterface
    @SuppressLint("JavascriptInterface")
    public void androidAction( String dataJson ){
      dealjsAction(dataJson);
    }

  };

  /**
   * Builds, for example, originAgoraPluginEventCb({'action':'rec','param':'ok'}). Both values are
   * spliced between single quotes as they are, so they must not contain a single quote or line
   * break for the script to parse. Callers reach it through recBack, which puts it on the UI
   * thread.
   */
  private void javaToJs(String actionStr, String messageStr) {
    StringBuilder sb = new StringBuilder();
    sb.append("originAgoraPluginEventCb(");
    sb.append("{");
    sb.append("'action'");
    sb.append(":");
    sb.append("'"+actionStr+"'");
    sb.append(",");
    sb.append("'param'");
    sb.append(":");
    sb.append("'"+messageStr+"'");
    sb.append("}");
    sb.append(")");
    Log.d(TAG, "onReceiveValue: "+sb.toString());
    // myWebview is nulled in onDestroy, so results that arrive later are only logged.
    if (myWebview!=null){

      myWebview.evaluateJavascript(sb.toString(), new ValueCallback<String>() {
                                     @Override
                                     public void onReceiveValue(String value) {
                                       Log.d(TAG, "onReceiveValue: " + value);
                                     }
                                   }
      );
    }else {
      Log.d(TAG, "javaToJs: mywebview 已经释放了 不能调用");
    }

  }

  private void initView() {
    myWebview = findViewById(R.id.mywebView);
    // Transparent background plus 0.8 alpha lets the camera preview behind the page show through.
    myWebview.setBackgroundColor(Color.TRANSPARENT);
    myWebview.setAlpha(0.8f);
    textureView = findViewById(R.id.texture_preview);
    final ViewTreeObserver observer = textureView.getViewTreeObserver();
    // The camera needs the TextureView's measured size, which exists only after layout, so setup
    // continues in onGlobalLayout.
    observer.addOnGlobalLayoutListener(this);
  }

  private boolean checkPermissions(String[] neededPermissions) {
    // No permissions counts as all granted; otherwise each must be granted.
    if (neededPermissions == null || neededPermissions.length == 0) {
      return true;
    }
    boolean allGranted = true;
    for (String neededPermission : neededPermissions) {
      allGranted &= ContextCompat.checkSelfPermission(this, neededPermission)
          == PackageManager.PERMISSION_GRANTED;
    }
    return allGranted;
  }

  CameraHelper cameraHelper;

  void initCamera() {
    // Preview size is bounded between 1280x720 and 1920x1080, and the view size read here is valid
    // because this runs after layout.
    cameraHelper = new CameraHelper.Builder()
                       .maxPreviewSize(new Point(1920, 1080))
                       .minPreviewSize(new Point(1280, 720))
                       .specificCameraId(CAMERA_ID)
                       .context(getApplicationContext())
                       .previewOn(textureView)
                       .previewViewSize(new Point(textureView.getWidth(), textureView.getHeight()))
                       .rotation(getWindowManager().getDefaultDisplay().getRotation())
                       .build();

        // 切换摄像头
      cameraHelper.switchCamera();


  }

  @Override
  public void onRequestPermissionsResult(int requestCode,
      @NonNull String[] permissions,
      @NonNull int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    switch (requestCode) {
      case ACTION_REQUEST_PERMISSIONS:
        boolean isAllGranted = true;
        // An empty grantResults array leaves isAllGranted true, so initCamera still runs.
        for (int grantResult : grantResults) {
          isAllGranted &= (grantResult == PackageManager.PERMISSION_GRANTED);
        }
        if (isAllGranted) {
          initCamera();
        } else {
          Toast.makeText(this, "权限被拒绝", Toast.LENGTH_SHORT).show();
        }
        break;
    }
  }

  @Override
  public void onGlobalLayout() {

    // Removing the listener first keeps camera setup to the first layout pass only.
    textureView.getViewTreeObserver().removeOnGlobalLayoutListener(this);

    if (!checkPermissions(NEEDED_PERMISSIONS)) {
      ActivityCompat.requestPermissions(this, NEEDED_PERMISSIONS, ACTION_REQUEST_PERMISSIONS);
    } else {
      initCamera();
    }
  }

  @Override
  protected void onPause() {
    // Stops the camera before the superclass pause; on the first resume cameraHelper is still null
    // because layout has not happened yet.
    if (cameraHelper != null) {
      cameraHelper.stop();
    }
    super.onPause();
  }

  @Override
  protected void onResume() {
    super.onResume();
    if (cameraHelper != null) {
      cameraHelper.start();
    }
  }

  @Override
  protected void onDestroy() {
    if (imageProcessExecutor != null) {
      imageProcessExecutor.shutdown();
      imageProcessExecutor = null;
    }
    if (cameraHelper != null) {
      cameraHelper.release();
    }
    if (myWebview!=null){
      // Loading a blank page before clearHistory and destroy stops the current page's scripts;
      // nulling the field afterwards makes javaToJs skip late callbacks.
      myWebview.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
      myWebview.clearHistory();
      myWebview.destroy();
      myWebview=null;
      Log.d(TAG, "onDestroy: webview 释放了");
    }
    super.onDestroy();
  }

  public void switchCamera(View view) {
    if (cameraHelper != null) {
      cameraHelper.switchCamera();
    }
  }
  public void start(View view) {
          // Button handlers mirror the JS actions; "M" is the engine type passed here, and tophoto
          // and delete pass empty paths.
          permissionResultFragment2.startEngine("M");

    Log.d(TAG, "start: 开始了");
  }
  public void stop(View view) {
          permissionResultFragment2.endEngine();

  }
  public void begin(View view) {
    permissionResultFragment2.beginRecord();

  }
  public void end(View view) {
    permissionResultFragment2.stopRecord();

  }
  public void tophoto(View view) {
    permissionResultFragment2.toPhoto("");

  }
  public void delete(View view) {
    permissionResultFragment2.delete("");

  }
  /**
   * May be called from any thread; posting to the UI thread is needed because evaluateJavascript
   * must run there.
   */
  public void recBack(String action, String messageStr) {
    Log.d(TAG, "recBack: messageStrmessageStrmessageStrmessageStr"+messageStr);

    runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                      javaToJs(action,messageStr);

                    }
                  }
                  );

  }

  public void addPermissionFragment(){
    if (getFragmentManager()!=null){
      // Looking up by tag reuses an existing fragment when the activity is recreated, so only one
      // instance is added; initF binds whichever instance is found or created to this activity.
      permissionResultFragment2 = (PermissionResultFragment2) getFragmentManager()
          .findFragmentByTag("permissionResultFragment2");
      if (permissionResultFragment2 == null) {
        Log.d(TAG, "addPermissionFragment: 444");
        permissionResultFragment2 = PermissionResultFragment2.newInstance();

        getFragmentManager().beginTransaction()
            .add(permissionResultFragment2, "permissionResultFragment2")
            .commit();
        Log.d(TAG, "addPermissionFragment: 555");
      }
      permissionResultFragment2.initF(this);
    }

  }
}
