/*
 * Runs a music-room call screen where a WebView page drives a real-time audio/video engine and the
 * native tiles showing each member's video. The page sends JSON actions over the JavaScript
 * bridge, and dealjsAction applies them on the UI thread. It stores mode, students, teacher and
 * on-stage uids, then calls setupRemoteVideo, which builds or moves tiles and has reloadUserView
 * refresh badges, audio subscriptions and the tool column. Taps flow back through javaToJs, and
 * the page decides the new state. Tile views take ids derived from each uid. The engine exists
 * only once all three permissions are granted.
 */
package com.ELVILIA.aigxPractice.rtcsdk;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.SurfaceView;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.example.aigxsoundengine.JsonMapHelper;

import io.agora.rtc.Constants;
import io.agora.rtc.IRtcEngineEventHandler;
import io.agora.rtc.RtcEngine;
import io.agora.rtc.video.VideoCanvas;
import io.agora.rtc.video.VideoEncoderConfiguration;

import java.util.ArrayList;
import java.util.HashMap;

public class AutoPhoneChatViewActivity extends AppCompatActivity implements View.OnClickListener {

    private static final String TAG = AutoPhoneChatViewActivity.class.getSimpleName();
    /**
     * Request code matched again in onRequestPermissionsResult.
     */
    private static final int PERMISSION_REQ_ID = 22;

    /**
     * Checked one at a time in onCreate, but a request always asks for the whole array, and the
     * result handler needs all three granted.
     */
    private static final String[] REQUESTED_PERMISSIONS = {
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.CAMERA,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    /**
     * Screen size in pixels and density, read once in onCreate before initUI uses them.
     */
    private int screenHeight;
    private int screenWidth;
    private float scale;
    /**
     * Side of a tool icon in pixels, 35 dp times density; at density 3 that is 105.
     */
    private Integer iconw;

    /**
     * Receives the layout sizes from initUI and supplies each tile's LayoutParams in
     * setupRemoteVideo.
     */
    public FrameManager frameManager;

    public String channel;
    /**
     * Either empty or, when it starts with urlOption_, the base URL of the page to load.
     */
    public String buildVersion ;

    public String boardRoomUUID ;
    public String roomObjectId ;
    public String bmobUserId ;
    public String nickName;
    /**
     * True only when the isVisitor extra equals the text isVisitor; visitors end up with only the
     * quit and sound tools.
     */
    public Boolean isVisitor ;

    /**
     * Set from the rtcToken of a join-channel action and reused by initEngineAndJoinChannel when
     * the engine is made later.
     */
    public String token;
    public String appId ;

    // An integer that identifies the local user
    public int myUid;

    /**
     * Buttons to show in the tool column, in display order; rebuilt by reloadUserView for the
     * local user and laid out by reloadActionTool.
     */
    private ArrayList actionList;
    /**
     * Null until initializeEngine runs after every permission is granted, which is why joinChannel
     * and the room-details branch check it.
     */
    private RtcEngine mRtcEngine;

    private FrameLayout actionTool;
    // UI references
    private ImageView btnMic;
    private ImageView btnQuit;
    private ImageView btnRaise;
    private ImageView btnCamera;

    private ImageView btnSound;
    private TextView btnTeach;
    private TextView btnstartEm;

    private TextView timeLabel;

    /**
     * Top strip holding student tiles; setupRemoteVideo removes any child that is not the tile of
     * someone in userList.
     */
    public FrameLayout myListViewC;
    private FrameLayout myListView;

    //loading图层
    private FrameLayout myLoadIngback;
    /**
     * Room mode text from the page: GENERAL, DISCUSS, GUIDE, ENSEMBLE or ENSEMBLEING decide which
     * tools show, and empty hides them all.
     */
    public String mode;
    public boolean isTeacher;
    /**
     * Uid of the member on stage, 0 when nobody is.
     */
    public int stageId;
    /**
     * 0, 1 or 2 from the page's GENERAL, DISCUSS or GUIDE mode and -1 before any room details; the
     * local mode handlers also set 1, 2 or 3.
     */
    public Integer isTeach;
    /**
     * True from a join-channel action until leave-channel or exit-page; it blocks a second join
     * and decides whether room details hide the loading layer.
     */
    public boolean isPullIng;
    /**
     * Uid of the first teacher in the room details, -1 when the list is empty.
     */
    public int teacherId;

    /**
     * Lists of maps parsed from the page's JSON; userList holds the same maps as studentList in
     * its own list object.
     */
    public ArrayList studentList ;
    public ArrayList userList ;
    public HashMap stageMap;
    public HashMap teacherMap ;

    private TextView loadingtext;


    /**
     * Layout sizes in pixels for landscape: tool column width, small tile sWidth by sHeight, large
     * tile lWidth by lHeight and screen backWidth by backHeight, all set in initUI.
     */
    private int toolWidth;
    private int headHeight;
    private int padd;
    private int lWidth;
    private int lHeight;
    private int sHeight;
    private int sWidth;
    private int backWidth;
    private int backHeight;
    private int bWidth;
    private int bHeight;


    private int myscrollX;
    private int myscrollY;



    /**
     * Copies of the local user's mic and raise flags from the last reloadUserView; the tool
     * buttons read them to pick which request to send.
     */
    public boolean isMicOn;
    public boolean isRaise;

    /**
     * Holds the large tiles of the teacher and of the on-stage member.
     */
    private FrameLayout mBackView;
    private myWebview myWebview ;

    /**
     * The WebView is emptied and destroyed before the activity's own teardown, then the channel is
     * left and the engine's shared instance released.
     */
    @Override
    protected void onDestroy() {
        if (myWebview != null) {
            // Replaces the room page with an empty one so its scripts stop before the view is
            // destroyed.
            myWebview.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
            myWebview.clearHistory();
            myWebview.destroy();
            myWebview = null;
        }
        super.onDestroy();

        leaveChannel();
        RtcEngine.destroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.auto_phone_chat_view);

        Resources resources = this.getResources();
        // Created before initUI, which writes the layout sizes into it.
        frameManager =  new FrameManager() ;

        actionList = new ArrayList();
        userList = new ArrayList();
        studentList = new ArrayList();
        this.stageMap = new HashMap();
        this.teacherMap  = new HashMap();
        // -1 marks no mode yet, and an empty mode keeps reloadActionTool hiding every tool.
        isTeach = -1;
        mode = "";


        DisplayMetrics dm = resources.getDisplayMetrics();
        screenHeight = dm.heightPixels;
        screenWidth = dm.widthPixels;

        scale = dm.density;

        // With density 3 this is (int)(3 * 35.0) = 105 px.
        iconw = (int)(scale * 35.0f);

        // initUI needs the screen size read above and finds the views used below, including
        // myWebview.
        initUI();

        channel = getIntent().getStringExtra("channel");
        boardRoomUUID = getIntent().getStringExtra("boardRoomUUID");
        roomObjectId = getIntent().getStringExtra("roomObjectId");
        bmobUserId = getIntent().getStringExtra("bmobUserId");

        String type = getIntent().getStringExtra("isVisitor");
        isVisitor = type.equals("isVisitor");
        nickName = getIntent().getStringExtra("nickName");

        buildVersion = getIntent().getStringExtra("buildVersion");

        Log.d(TAG, "onCreate: wo"+isVisitor+"游客");

        if (buildVersion == null) {
            buildVersion = "";
        }

        // With the prefix, the rest of the extra becomes the page's base URL, so urlOption_X loads
        // X; otherwise the fixed room page is used.
        String pt = buildVersion.startsWith("urlOption_") ? buildVersion.replace("urlOption_","") : "https://music-room.example/multiBoardVue/musicRoom";
        // myUid is still 0 here because only a join-channel action sets it; of the query values
        // only nickName is URL-encoded.
        String url = pt + "?uid="+myUid+"&boardRoomUUID="+boardRoomUUID+"&roomObjectId="+roomObjectId+"&bmobUserId="+bmobUserId+"&isVisitor="+type+"&nickName="+Uri.encode(nickName);
        myWebview.setWebChromeClient(new WebChromeClient());
        myWebview.getSettings().setJavaScriptEnabled(true);
        // The page reaches deal by calling androidAction on the object registered under the name
        // JSInterface.
        myWebview.addJavascriptInterface(new JSInterface(), "JSInterface");
        myWebview.loadUrl(url);


        // Ask for permissions at runtime.
        if (checkSelfPermission(REQUESTED_PERMISSIONS[0], PERMISSION_REQ_ID) &&
                checkSelfPermission(REQUESTED_PERMISSIONS[1], PERMISSION_REQ_ID) &&
                checkSelfPermission(REQUESTED_PERMISSIONS[2], PERMISSION_REQ_ID)) {
            // Since && stops at the first missing permission, at most one request goes out here;
            // the answer arrives in onRequestPermissionsResult, which then makes this call.
            initEngineAndJoinChannel();
        }
        Log.d(TAG, "onCreate: 刷新刷新");
    }

    public void  showLoading() {
        myLoadIngback.setVisibility(View.VISIBLE);
    }
    public void  endLoading() {
        myLoadIngback.setVisibility(View.INVISIBLE);
    }

    /**
     * The bridge object; the WebView runs its methods off the UI thread, so androidAction only
     * hands the text to deal.
     */
    private final class JSInterface {
        @JavascriptInterface
        @SuppressLint("JavascriptInterface")
        public void androidAction(String msg){
            // Use runOnUiThread to make sure that it is executed on the main thread.
        deal(msg);
        }
    }

    /**
     * Tile ids are uid*10 plus a slot: 0 the tile, 2 the mic icon, 3 the hand icon. For uid 123 a
     * tap on id 1232 gives 1232 % 10 = 2 and 1232 / 10 = 123, so micSetView(123) runs.
     */
    @Override
    public void onClick(View view) {
        Log.d(TAG, "onClick: 点击事件n"+view.getId());

        // A tap on a tile asks the page to put that member on stage, and only a teacher's tap does
        // anything.
        if (view.getId()%10 == 0 ) {
            if (isTeacher) {
                Log.d(TAG, "onClick: 上台调用");
                // Taking the stage oneself from mode 1 or 2 requests discuss mode; putting another
                // member up from mode 1 requests guide mode. The mode request goes out before
                // on-stage.
                if (view.getId()/10 == myUid) {
                    if  (isTeach == 2  || isTeach == 1) {
                        changediscuss2(this.btnTeach);
                    }
                } else if (isTeach == 1) {
                    changeguide2(null);
                }
                javaToJs("on-stage",""+ view.getId()/10);
            }
            Log.d(TAG, "onClick: 上台");
        }

        //mic 设置
        if (view.getId()%10 == 2) {
           micSetView(view.getId()/10,view);
        }
        if (view.getId()%10 == 3) {
            handSetView(view.getId()/10,view);
        }


    }


    /**
     * Posts to the UI thread because bridge calls arrive on another thread and dealjsAction
     * touches views and the engine.
     */
    public void deal(final String action) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dealjsAction(action);
            }
        });
    }

    /**
     * Expects JSON with an action string and an optional param; every branch tests the action on
     * its own, so an unknown action does nothing. It already runs on the UI thread, where
     * runOnUiThread runs its Runnable at once, so the nested posts below execute in place.
     */
    public void dealjsAction(String action) {
        HashMap maps =  JsonMapHelper.parseJSONString(action);
        String actionType = maps.get("action").toString();
        Object param = maps.get("param");
        if (actionType.equals("log")) {
            Log.d(TAG, "js-Log: " + param);
        }

        if (actionType.equals("flash-room-detail")) {
            // Room details hide the loading layer only while not in a channel.
            if (!isPullIng) {
                this.endLoading();
            }

            Log.d(TAG, "数据结构: "+param);
            HashMap roomDetail = (HashMap)param;

            // param must be a map with userOnStage, teacherList, studentList and mode, and
            // userOnStage must carry agoraUid.
            stageMap = (HashMap) roomDetail.get("userOnStage");
            HashMap localUser = (HashMap)roomDetail.get("localUser");
            ArrayList teacherList = (ArrayList)roomDetail.get("teacherList");
            studentList = (ArrayList)roomDetail.get("studentList");
            mode = roomDetail.get("mode").toString();
            String uid = stageMap.get("agoraUid").toString();

            // An empty agoraUid means nobody is on stage and is stored as 0; the text 57 gives
            // stageId 57.
            if (uid.length() > 0) {
                stageId =  Integer.parseInt(uid);
            } else {
                stageId = 0;
            }
            // Only the first teacher counts; an empty list gives -1, which skips the teacher tile
            // and puts the stage tile in the centered slot.
            if (teacherList.size() > 0) {
                teacherMap =(HashMap) teacherList.get(0);
                teacherId = Integer.parseInt(teacherMap.get("agoraUid").toString());
            } else {
                teacherId = -1;
            }

            // Modes other than these three leave isTeach and the button text unchanged.
            if (mode.equals("GENERAL")) {
                isTeach = 0;
                this.btnTeach.setText("讲台授课");
            }
            if (mode.equals("DISCUSS")) {
                isTeach = 1;
                this.btnTeach.setText("各自练习");
            }
            if (mode.equals("GUIDE")) {
                isTeach = 2;
                this.btnTeach.setText("单独讲评");
            }

            // Refilled in place so userList keeps its own list object while holding the same
            // student maps.
            userList.clear();
            userList.addAll(studentList);

            Log.d(TAG, "dealjsAction: userListuserList" + userList);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Before permissions are granted there is no engine yet; initEngineAndJoinChannel
                    // sets the room up then.
                    if (mRtcEngine != null) {
                        setupRemoteVideo();
                    }
                }
            });

        }
        if (actionType.equals("join-channel")) {
            // 开始推流
            Log.d(TAG, "开始加入频道推流: "+param);
            // isPullIng is set before joinChannel, so if the engine does not exist yet
            // initEngineAndJoinChannel still joins once it is made.
            if (!isPullIng) {
                isPullIng = true;
                joinChannel(param);
            }
        }
        if (actionType.equals("leave-channel")) {
            //停止推流
            Log.d(TAG, "等待成员进入琴房..... "+param+isPullIng);
            // Only a joined client leaves, then it raises the loading layer with a waiting
            // message.
            if (isPullIng) {
                Log.d(TAG, "等待成员进入琴房.....action "+param);
                isPullIng = false;
                leaveChannel();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showLoading();
                        loadingtext.setText("等待成员进入琴房.....");
                    }
                });
            }
        }

        if (actionType.equals("exit-page")) {
            //退出挂起
            Log.d(TAG, "退出挂起 "+param);
            // finish runs whether or not a channel was joined; onDestroy then leaves and destroys
            // the engine.
            if (isPullIng) {
                isPullIng = false;
                leaveChannel();
            }
            finish();
        }

        if (actionType.equals("mute-mic")) {
            //关闭mic
            Log.d(TAG, "关闭mic "+param);
            // Mutes the local audio stream directly; the next room details set it again from the
            // local user's mic flag in reloadUserView.
            setMic(true);
        }

        if (actionType.equals("unmute-mic")) {
            //打开mic
            Log.d(TAG, "打开mic "+param);
            setMic(false);
        }

        if (actionType.equals("mute-phone")) {
            //关闭所有喇叭
            Log.d(TAG, "关闭喇叭 "+param);
            // Mutes or unmutes every remote audio stream at once; reloadUserView may change this
            // again for a student on the next room update.
            setAllPhone(true);
        }
        if (actionType.equals("unmute-phone")) {
            //打开所有喇叭
            Log.d(TAG, "打开喇叭 "+param);
            setAllPhone(false);
        }
        if (actionType.equals("set-web-frame")) {
           //暂时不支持

        }
        if (actionType.equals("show-Toast")) {
            //toast
            Log.d(TAG, "toast挂起 "+param);
            String t = param.toString();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast toast =  Toast.makeText(getApplicationContext(), t, Toast.LENGTH_LONG);
                    //设置toast显示的位置
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    //让toast显示出来
                    toast.show();
                }
            });

        }
        if (actionType.equals("show-Time")) {
            Log.d(TAG, "show-Time "+param);
            // The page owns the clock; this only writes the text it sends.
            String t = param.toString();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    timeLabel.setText(t);
                }
            });

        }


    }

    /**
     * true mutes the local audio stream and false resumes it; the engine must exist.
     */
    private void setMic(boolean a) {
        mRtcEngine.muteLocalAudioStream(a);
    }

    private void setAllPhone(boolean a) {
        mRtcEngine.muteAllRemoteAudioStreams(a);
    }

    /**
     * Computes landscape layout sizes, hands them to frameManager, finds the views and places the
     * strip, page and tool column.
     */
    @RequiresApi(api = Build.VERSION_CODES.M)
    private void initUI() {

        padd = 10;
        backHeight = screenHeight;
        backWidth = screenWidth;

        // 横屏时宽高互换
        if (backHeight > backWidth) {
            // Swaps without a temporary: with 1080 wide and 2340 high, backWidth becomes 3420,
            // backHeight 3420 - 2340 = 1080, then backWidth 3420 - 1080 = 2340.
            backWidth = backWidth + backHeight;
            backHeight = backWidth - backHeight;
            backWidth = backWidth - backHeight;
        }

        //工具栏宽度
        toolWidth = 120;

        // headHeight is only passed on to frameManager.
        headHeight = backWidth*8/15;
        sWidth = 240;
        sHeight = 180;

        // Two large tiles stack under the strip: (1080 - 40 - 180) / 2 = 430 high, and 430 * 4 / 3
        // = 573 wide for a 4:3 ratio.
        lHeight = (backHeight-padd*4-sHeight)/2;
        lWidth  = lHeight*4/3;

        // frameManager reads these sizes, so they must be set before any tile is placed.
        frameManager.padd = padd;
        frameManager.headHeight = headHeight;

        frameManager.backWidth = backWidth;
        frameManager.backHeight = backHeight;
        frameManager.sHeight = sHeight;
        frameManager.sWidth = sWidth;
        frameManager.lWidth = lWidth;
        frameManager.lHeight = lHeight;

        myWebview = findViewById(R.id.mywebView);
        mBackView = findViewById(R.id.backView);

        btnCamera = findViewById(R.id.btn_camera);
        btnRaise = findViewById(R.id.btn_hand);
        btnSound = findViewById(R.id.btn_sound);
        btnQuit = findViewById(R.id.btn_quit);
        btnMic = findViewById(R.id.btn_mic);

        actionTool = findViewById(R.id.actionTool);

        btnTeach = findViewById(R.id.btn_teach);
        timeLabel = findViewById(R.id.time_label);
        btnstartEm = findViewById(R.id.btn_start);

        LinearLayoutManager manager = new LinearLayoutManager(this);

//设置它的排列方式：垂直排列
        manager.setOrientation(LinearLayoutManager.VERTICAL);

        btnstartEm.setText("开始");
        btnTeach.setText("讲台授课");
        timeLabel.setText("00:00");
        btnTeach.setTextSize(9);
        timeLabel.setTextSize(11);

        this.setcenter1(btnTeach);
        this.setcenter1(timeLabel);

        loadingtext = this.findViewById(R.id.loadingtext);
        myLoadIngback = this.findViewById(R.id.myloading);
        myListView = this.findViewById(R.id.mys);
        myListViewC = this.findViewById(R.id.myc);

        // Both strips span the full width and are the small tile height plus top and bottom
        // padding, 200 px.
        setFrame(myListView, 0 ,0, backWidth, padd*2+sHeight);
        setFrame(myListViewC, 0, 0, backWidth, padd * 2 + sHeight);

        // The page sits under the strip, left of the large tiles and tools: with 2340 wide it is
        // 2340 - 573 - 120 - 40 = 1607 wide.
        setFrame(myWebview, padd, padd*2+sHeight, backWidth-lWidth-toolWidth-padd*4, backHeight-padd*3-sHeight);
        // The tool column hugs the right edge, its height measured from below the strip.
        setFrame(actionTool, backWidth - toolWidth-padd, padd*2+sHeight, toolWidth, backHeight-padd*2-sHeight);

        // mode is still empty, so this only hides the tools until room details arrive.
        reloadActionTool();
        showLoading();
    }

    /**
     * Applies setcenter2 to btnTeach whatever btn is, then colours btn grey; after initUI's two
     * calls btnTeach ends white and timeLabel grey.
     */
    private void setcenter1(TextView btn) {
        setcenter2(this.btnTeach);
        btn.setTextColor(Color.parseColor("#999999"));
        btn.setGravity(Gravity.CENTER);//居中，适合一个
        btn.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);//居中适合多个
    }

    private void setcenter2(TextView btn) {
        btn.setTextColor(Color.parseColor("#ffffff"));
        btn.setGravity(Gravity.CENTER);//居中，适合一个
        btn.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);//居中适合多个
    }

    /**
     * Returns the attached view with id uid*10 if there is one, else builds a new tile whose
     * children get ids uid*10+2 to +5; the caller adds the video surface at +1.
     */
    public FrameLayout getViewByUid(int uid) {
        FrameLayout fl = findViewById(uid*10);
        if (fl == null) {
            fl = new FrameLayout(this);
            fl.setId(uid*10);
            fl.setTag("playView");
            //设置frameLayout的属性
            FrameLayout.LayoutParams requestParam = new FrameLayout.LayoutParams(sWidth, sHeight);
            requestParam.leftMargin = padd;
            requestParam.topMargin = padd;
            fl.setLayoutParams(requestParam);

            //设置第一个音频按钮
            ImageView btnImg = getIconImageView(uid*10+2);
            // Mic icon at the top left; reloadUserView sets its image.
            setFrame(btnImg,10, 10,50,50);
            setLayer(btnImg, 1,40,Color.parseColor("#80eeeeee"),1);

            fl.addView(btnImg);
            btnImg.setOnClickListener(this);
            btnImg = getIconImageView(uid*10+3);
            // Hand icon at x 140, shown only while the member's raise flag is set.
            setFrame(btnImg,70*2,10,50,50);
            setLayer(btnImg, 1,40,Color.parseColor("#80eeeeee"),1);
            btnImg.setImageResource(R.drawable.raise);
            fl.addView(btnImg);
            btnImg.setOnClickListener(this);
            // Tile and both icons share the activity's onClick, which splits on the id's last
            // digit.
            fl.setOnClickListener(this);

            //设置昵称
            TextView btnText = getTextView(uid*10+4);
            setFrame(btnText, 0,120,240,60);
            btnText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
            btnText.getPaint().setFakeBoldText(true);//加粗，true为加粗，flase为不加粗
            btnText.setTextColor(Color.parseColor("#80ff0000"));
            btnText.setGravity(Gravity.CENTER);//居中，适合一个
            btnText.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);//居中适合多个
            fl.addView(btnText);

            //设置标签
            btnText = getTextView(uid*10+5);
            setFrame(btnText,20,120,50,50);
            setLayer(btnText,1,40,Color.parseColor("#00eeeeee"),1);

            btnText.setTextSize(11);
            btnText.setText("师");
            btnText.setTextColor(Color.parseColor("#9900ff00"));
            btnText.setGravity(Gravity.CENTER);//居中，适合一个
            btnText.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);//居中适合多个
            fl.addView(btnText);

        }
            return fl;
    }

    /**
     * Gives the view a rectangle background with the given corner radius and fill colour;
     * setLayerWithType later reuses this drawable on role tags.
     */
    public void setLayer(View btnImg, Integer shape, Integer corner, int colorInt, Integer widnw) {
        //设置圆角背景
        final GradientDrawable imgBackground = new GradientDrawable();
        imgBackground.setShape(GradientDrawable.RECTANGLE);
        imgBackground.setGradientType(GradientDrawable.RECTANGLE);
        imgBackground.setCornerRadius(corner);

        imgBackground.setColor(colorInt);

        btnImg.setBackground(imgBackground);

    }

    /**
     * Style codes: 0 clears the border and hides the tag, 1 marks the local user, 2 the teacher, 3
     * the on-stage member. The tag with id rowNum*10+5 must exist and still hold the
     * GradientDrawable from setLayer, whose stroke is changed in place.
     */
    public void setLayerWithType(View btnImg, Integer shape, Integer rowNum) {
        //设置边框和标签
        Log.d(TAG, "reloadUserView: wode: " +shape+" "+rowNum);
        // A fresh tile background on each call, so an earlier border is always replaced.
        GradientDrawable imgBackground = new GradientDrawable();
        TextView btnText = findViewById(rowNum*10+5);
        GradientDrawable btnText1 = (GradientDrawable) btnText.getBackground();

        btnImg.setPadding(4,3,4,3);

        btnText.setVisibility(View.VISIBLE);
        if (shape == 0) {
            imgBackground.setStroke(0, Color.parseColor("#00000000"));//边框宽度和颜色
            btnText1.setStroke(0,Color.parseColor("#00000000"));//边框宽度和颜色
            btnImg.setPadding(0,0,0,0);
            btnText.setVisibility(View.INVISIBLE);
            btnText.setTextColor(Color.parseColor("#00000000"));
        }
        if (shape == 1) {
            imgBackground.setStroke(4, Color.parseColor("#00000000"));//边框宽度和颜色
            btnText1.setStroke(2,Color.parseColor("#9900ff00"));//边框宽度和颜色
            btnText.setText("我");
            btnText.setTextColor(Color.parseColor("#9900ff00"));
        }
        if (shape == 2) {
            imgBackground.setStroke(4, Color.parseColor("#9900ff00"));//边框宽度和颜色
            btnText1.setStroke(2,Color.parseColor("#9900ff00"));//边框宽度和颜色
            btnText.setTextColor(Color.parseColor("#9900ff00"));
            btnText.setText("师");
        }
        if (shape == 3) {
            imgBackground.setStroke(4, Color.parseColor("#9900ff00"));//边框宽度和颜色
            btnText1.setStroke(2,Color.parseColor("#9900ff00"));//边框宽度和颜色
            btnText.setTextColor(Color.parseColor("#9900ff00"));
            btnText.setText("台");
        }
        btnImg.setBackground(imgBackground);
        btnText.setBackground(btnText1);
        // Moves the tag to the end of the tile's children so views added before it do not cover
        // it.
        btnText.bringToFront();

    }

    /**
     * Replaces the view's layout params with FrameLayout ones at (x, y) sized w by h, so the view
     * is meant to sit in a FrameLayout.
     */
    public void setFrame(View btnImg, Integer x, Integer y, Integer w, Integer h) {
        //设置frameLayout的属性
        Log.d(TAG, "setFrame: "+btnImg);
        FrameLayout.LayoutParams requestParam = new FrameLayout.LayoutParams(w, h);
        requestParam.leftMargin = x;
        requestParam.topMargin = y;
        btnImg.setLayoutParams(requestParam);
    }

    public void setFlayoutFrame(FrameLayout btnImg, Integer x, Integer y, Integer w, Integer h) {
        //设置frameLayout的属性
        FrameLayout.LayoutParams requestParam = new FrameLayout.LayoutParams(w, h);
        requestParam.leftMargin = x;
        requestParam.topMargin = y;
        btnImg.setLayoutParams(requestParam);
    }

    /**
     * The id set here is how tiles find their parts later with findViewById.
     */
    public TextView getTextView(int uid) {
        TextView btnText = new TextView(this);
        btnText.setId(uid);
        return btnText;
    }

    public ImageView getIconImageView(int uid) {
        ImageView btnImg = new ImageView(this);
        btnImg.setId(uid);
        return btnImg;
    }

    /**
     * When this permission is missing, requests every permission in the list and returns false;
     * the answer comes later in onRequestPermissionsResult.
     */
    private boolean checkSelfPermission(String permission, int requestCode) {
        if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, REQUESTED_PERMISSIONS, requestCode);
            return false;
        }

        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Fewer than three results or any denial ends the screen after a toast.
        if (requestCode == PERMISSION_REQ_ID) {
            if (grantResults.length < 3 || grantResults[0] != PackageManager.PERMISSION_GRANTED || grantResults[1] != PackageManager.PERMISSION_GRANTED || grantResults[2] != PackageManager.PERMISSION_GRANTED) {
                showLongToast("Need permissions " + Manifest.permission.RECORD_AUDIO +
                        "/" + Manifest.permission.CAMERA + "/" + Manifest.permission.WRITE_EXTERNAL_STORAGE);
                finish();
                return;
            }

            // Here we continue only if all permissions are granted.
            initEngineAndJoinChannel();
        }
    }

    private void showLongToast(final String msg) {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * The engine and its video setup must exist before the join and before tiles bind their
     * surfaces to it.
     */
    private void initEngineAndJoinChannel() {
        initializeEngine();
        setupVideoConfig();
        // The page may have asked to join, or sent the room, while permissions were asked for.
        if (isPullIng) {
            mRtcEngine.joinChannel(token, channel, "Extra Optional Data", myUid);
            mRtcEngine.setClientRole(Constants.CLIENT_ROLE_BROADCASTER);
        }
        // With no room details yet the lists are empty and teacherId and stageId are 0, so no tile
        // is drawn.
        setupRemoteVideo();
    }

    /**
     * Engine callbacks arrive off the UI thread, so those that touch views post to it.
     */
    private final IRtcEngineEventHandler mRtcEventHandler = new IRtcEngineEventHandler() {
        @Override
        public void onJoinChannelSuccess(String channel, final int uid, int elapsed) {
        }

        @Override
        public void onFirstRemoteVideoDecoded(int uid, int width, int height, int elapsed) {
        }

        @Override
        public void onUserJoined(final int uid, int elapsed) {
        }


        @Override
        public void onUserOffline(final int uid, int reason) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    //收回
                    FrameLayout g = findViewById(uid*10);
                    if (g != null) {
                        FrameLayout  gg = ((FrameLayout)g.getParent());
                        if ( g!= null &&  gg!= null) {
                            gg.removeView(g);
                        }
                    }
                }
            });
        }

        @Override
        public void onError(int err) {
        }

        @Override
        public void onNetworkQuality(final int uid, final int txQuality, final int rxQuality) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    int rowId = uid;
                    // uid 为 0 表示本地用户
                    if (uid == 0) {
                        rowId = myUid;
                    }

                    // Quality goes on the member's name line; tx 1 and rx 2 show ↑ 5 ↓ 4.
                    TextView qualityText = findViewById(rowId*10+4);
                    if(qualityText != null) {
                        qualityText.setText(" \u1be4 ↑ "+dealQ(txQuality) +" ↓ "+dealQ(rxQuality));
                    }

                }
            });
        }
    };

    //处理质量信息
    private String  dealQ(Integer q) {
        // Turns the engine's quality code into a score that grows as quality improves: 1 gives 5,
        // 5 gives 1, and 0 or anything above 5 gives a slash.
        if ( q == 0 || q  > 5) {
            return "/";
        } else {
            return ""+(6-q);
        }
    }

    private void initializeEngine() {
        try {
            // A creation failure is rethrown as a RuntimeException, so the screen stops instead of
            // running without an engine.
            mRtcEngine = RtcEngine.create(getBaseContext(), getString(R.string.agora_app_id), mRtcEventHandler);
            // Live-broadcast profile; joinChannel then takes the broadcaster role so this client
            // can publish.
            mRtcEngine.setChannelProfile(Constants.CHANNEL_PROFILE_LIVE_BROADCASTING);
        } catch (Exception e) {
            Log.e(TAG, Log.getStackTraceString(e));

            throw new RuntimeException("NEED TO check rtc sdk init fatal error\n" + Log.getStackTraceString(e));
        }
    }

    /**
     * Enables video, uses a music audio profile, and turns off automatic gain control through a
     * raw engine parameter so mic gain is not auto-adjusted.
     */
    private void setupVideoConfig() {
        mRtcEngine.enableVideo();

        mRtcEngine.setAudioProfile(Constants.AUDIO_PROFILE_MUSIC_STANDARD, Constants.AUDIO_SCENARIO_GAME_STREAMING);

        //是否使用小流
        setStreamMode(true);

        mRtcEngine.setParameters("{\"che.audio.enable.agc\": false}");
    }

    private void setStreamMode(boolean boo) {
        // Dual stream is on whatever boo is: the main stream is 320x240 at 15 fps and the low
        // stream 160x120 at 15 fps and 70 kbps, the latter set through a raw parameter. Student
        // tiles receive the low stream, and teacher and stage tiles the main one.
        mRtcEngine.enableDualStreamMode(true);

        final int bitrate =  0;
        int FRAME_RATE_FPS_15 = 15;
        mRtcEngine.setVideoEncoderConfiguration(new VideoEncoderConfiguration(VideoEncoderConfiguration.VD_320x240, VideoEncoderConfiguration.FRAME_RATE.FRAME_RATE_FPS_15, bitrate, VideoEncoderConfiguration.ORIENTATION_MODE.ORIENTATION_MODE_ADAPTIVE));
        mRtcEngine.setParameters("{\"che.video.lowBitRateStreamParameter\":{\"width\":160,\"height\":120,\"frameRate\":"+FRAME_RATE_FPS_15+",\"bitRate\":70}}");
    }

    private void joinChannel(final Object info) {
        endLoading();
        // param is a map with rtcToken, agoraUid and type; type teacher keeps the teaching
        // controls enabled.
        HashMap m = (HashMap)info;
        token = m.get("rtcToken").toString();
        // myUid must be set before setupRemoteVideo so the local tile shows the camera instead of
        // a remote stream.
        myUid =  Integer.parseInt(m.get("agoraUid").toString());
        isTeacher = m.get("type").toString().equals("teacher");
        if (!isTeacher) {
            this.btnTeach.setEnabled(false);
        }
        // Without permissions there is no engine yet: initEngineAndJoinChannel joins once it is made.
        if (mRtcEngine == null) {
            return;
        }

        mRtcEngine.joinChannel(token, channel, "Extra Optional Data", myUid);
      mRtcEngine.setClientRole(Constants.CLIENT_ROLE_BROADCASTER);
     }


    private void leaveChannel() {
        // Does nothing before the engine exists.
        if (mRtcEngine != null) {
            mRtcEngine.leaveChannel();
        }
    }

    /**
     * Runs on every room update: makes sure each student, the teacher and the on-stage member have
     * a tile, binds a new tile's surface once, then positions tiles and refreshes their badges.
     * Needs the engine, since new tiles bind surfaces to it.
     */
    private void setupRemoteVideo() {

        for (int i = 0; i < studentList.size(); i++) {
            HashMap userMap = (HashMap)studentList.get(i);
            int uid = Integer.parseInt(userMap.get("agoraUid").toString());

            FrameLayout fl = findViewById(uid*10);
            if (fl == null) {
                fl = this.getViewByUid(uid);
                myListViewC.addView(fl);

                // Id uid*10+1, reusing a surface with that id if one is attached.
                SurfaceView btnImg = getRemoteView(uid * 10 + 1);

                fl.addView(btnImg);

                // The local user's tile shows the camera; other students receive the low stream.
                if (uid- myUid == 0) {
                    mRtcEngine.setupLocalVideo(new VideoCanvas(btnImg, VideoCanvas.RENDER_MODE_FIT, uid));
                } else {
                    mRtcEngine.setupRemoteVideo(new VideoCanvas(btnImg, VideoCanvas.RENDER_MODE_FIT, uid));
                    mRtcEngine.setRemoteVideoStreamType(uid,Constants.VIDEO_STREAM_LOW);
                }
            }

            // Index i and the student count pick the tile's slot through frameManager.
            FrameLayout.LayoutParams rL = frameManager.GetPhoneSizeWithType(0, i, studentList.size());
            TextView label = findViewById(uid*10+5);
            // Tag sits at the tile's bottom right and the name line along its bottom, so both
            // follow the tile size.
            setFrame(label,rL.width - 60,rL.height - 60,50,50);

            label = findViewById(uid*10+4);
            setFrame(label,0,rL.height -60,240,60);
            FrameLayout pv = (FrameLayout) fl.getParent();

            // 不在台上的移回列表
            if (stageId != uid &&  pv == mBackView ) {
                pv.removeView(fl);
                myListViewC.addView(fl);
            }
            fl.setLayoutParams(rL);
            //调整头像为最新状态语音
            this.reloadUserView(fl,uid,userMap,i);
        }
        // teacherId is -1 when there is no teacher, so this part is skipped.
        if (teacherId > 0) {
            Log.d(TAG, "setupRemoteVideo: 有老师"+teacherId);
            int uid = teacherId;
            FrameLayout fl = findViewById(uid*10);
            if (fl == null) {
                fl = this.getViewByUid(uid);
                mBackView.addView(fl);
                SurfaceView btnImg = getRemoteView(uid * 10 + 1);
                fl.addView(btnImg);

                if (uid  - myUid == 0) {
                    mRtcEngine.setupLocalVideo(new VideoCanvas(btnImg, VideoCanvas.RENDER_MODE_FIT, uid));
                } else {
                    mRtcEngine.setupRemoteVideo(new VideoCanvas(btnImg, VideoCanvas.RENDER_MODE_FIT, uid));
                    mRtcEngine.setRemoteVideoStreamType(uid,Constants.VIDEO_STREAM_HIGH);
                }
            }

            FrameLayout.LayoutParams rL = frameManager.GetPhoneSizeWithType(0, 0, studentList.size());
            // Large tiles sit in the column left of the tools: 2340 - 120 - 573 - 20 = 1627 with
            // the initUI sizes.
            rL.leftMargin = (backWidth-toolWidth - lWidth) - padd*2;
            // With a separate stage member the teacher takes the upper slot, top 180 + 20 = 200;
            // otherwise it is centered lower, 200 + 215 = 415.
            if (this.stageId > 0 && this.stageId != this.teacherId) {
                rL.topMargin = this.sHeight+padd*2;
            } else {
                rL.topMargin = this.sHeight + padd * 2 + lHeight / 2;
            }
            rL.width = lWidth;
            rL.height = lHeight;

            TextView label = findViewById(uid*10+5);
            setFrame(label,rL.width - 60,rL.height - 60,50,50);

            label = findViewById(uid*10+4);
            setFrame(label,0,rL.height -60,240,60);
            fl.setLayoutParams(rL);

            this.reloadUserView(fl,uid,this.teacherMap,0);
        } else {
            Log.d(TAG, "setupRemoteVideo: 没老师");
        }

        // Skipped when nobody is on stage or the teacher holds the stage, which the teacher tile
        // already covers.
        if (this.stageId > 0 && this.stageId-this.teacherId != 0) {
            Log.d(TAG, "setupRemoteVideo: 有上台"+this.stageId);
            int uid = this.stageId;
            FrameLayout fl = this.findViewById(uid*10);
            if (fl == null) {
                fl = this.getViewByUid(uid);
                fl.setTag("teacher");
                mBackView.addView(fl);
                SurfaceView btnImg = getRemoteView(uid * 10 + 1);

                fl.addView(btnImg);

                if (uid - myUid == 0) {
                    mRtcEngine.setupLocalVideo(new VideoCanvas(btnImg, VideoCanvas.RENDER_MODE_FIT, uid));
                } else {
                    mRtcEngine.setupRemoteVideo(new VideoCanvas(btnImg, VideoCanvas.RENDER_MODE_FIT, uid));
                    mRtcEngine.setRemoteVideoStreamType(uid,Constants.VIDEO_STREAM_HIGH);
                }
            }

            FrameLayout pv = (FrameLayout) fl.getParent();


            // A student just brought on stage moves from the strip to the large area.
            if (pv == myListViewC) {
                pv.removeView(fl);
                mBackView.addView(fl);
            }

            FrameLayout.LayoutParams rL = frameManager.GetPhoneSizeWithType(0, 0, studentList.size());
            rL.leftMargin = backWidth-toolWidth - lWidth - padd*2;
            // With no teacher the stage tile takes the centered slot, 415; with one it goes below,
            // 180 + 30 + 430 = 640.
            if (this.teacherId == -1) {
                rL.topMargin = sHeight + padd * 2 + lHeight / 2;
            } else {
                rL.topMargin = sHeight + padd * 3 + lHeight;
            }
            rL.width = lWidth;
            rL.height = lHeight;

            TextView label = findViewById(uid*10+5);
            setFrame(label,rL.width - 60,rL.height - 60,50,50);

            label = findViewById(uid*10+4);
            setFrame(label,0,rL.height -60,240,60);

            fl.setLayoutParams(rL);

            this.reloadUserView(fl,uid,this.stageMap,0);
        }

        //多余的删除
        for (int index = myListViewC.getChildCount() - 1; index >= 0; index--) {
            View subView= myListViewC.getChildAt(index);
            int id = subView.getId();
            boolean isExtra = false;
            if (!subView.equals(myWebview)) {
                isExtra = true;
            }

            if (userList.size() > 0) {
                for (int i = 0; i < userList.size(); i++) {
                    HashMap userMap = (HashMap)userList.get(i);
                    int uid = Integer.parseInt(userMap.get("agoraUid").toString());

                    if (id ==  uid*10) {
                        isExtra = false;
                    }
                }
            }

            if (isExtra) {
                //收回
                Log.d(TAG, "setupRemoteVideo: 删除" + isExtra + subView);
                myListViewC.removeView(subView);
            }
        }
    }

    /**
     * Refreshes a tile's mic icon, hand icon and role border from userMap's mic, raise, enableMic
     * and enableRaise flags, each false when absent. For the local user it also applies audio
     * subscription rules, the local mute and the tool list.
     */
    public void reloadUserView(final FrameLayout fl, final Integer uid, final HashMap userMap, final Integer index) {
        ImageView mic = findViewById(uid*10+2);
        ImageView hand = findViewById(uid*10+3);
        TextView name = findViewById(uid*10+4);
        // Icons and name are raised above the video surface added after them.
        mic.bringToFront();
        hand.bringToFront();
        name.bringToFront();
        boolean useRaise = false;
        if (userMap.get("raise") != null) {
            Log.d(TAG, "reloadUserView: "+userMap.get("raise"));
            useRaise = (Boolean)userMap.get("raise");
        }

        boolean useMic = false;
        if (userMap.get("mic") != null) {
            useMic = (Boolean)userMap.get("mic");
        }

        boolean enableMic = false;
        if (userMap.get("enableMic") != null) {
            enableMic = (Boolean)userMap.get("enableMic");
        }
        boolean enableRaise = false;
        if (userMap.get("enableRaise") != null) {
            enableRaise = (Boolean)userMap.get("enableRaise");
        }

        if (useMic) {
            mic.setImageResource(R.drawable.openmic);
        } else {
            mic.setImageResource(R.drawable.closemic);
        }

        if (useRaise) {
            hand.setVisibility(View.VISIBLE);
        } else {
            hand.setVisibility(View.INVISIBLE);
        }

        // The border is reset first, then local, stage and teacher styles apply in turn, so a
        // teacher who is also local ends with the teacher style.
        setLayerWithType(fl, 0, uid);
        if (uid - myUid == 0) {
            setLayerWithType(fl, 1, uid);

            //声音设置 禁用远端 默认放行老师
            boolean disconnect2AllRemote  = (boolean)userMap.get("disconnect2AllRemote");
            boolean disconnectAllExceptTeacher = (boolean)userMap.get("disconnectAllExceptTeacher");

            // A teacher keeps hearing everyone; these rules apply to students only.
            if (!isTeacher) {
                if (disconnect2AllRemote == true) {
                    mRtcEngine.muteAllRemoteAudioStreams(true);
                } else {
                    //开始一个一个 关闭订阅
                    mRtcEngine.muteAllRemoteAudioStreams(false);

                    // Mutes every student except the teacher, then makes sure the teacher is
                    // heard.
                    if (!isTeacher && disconnectAllExceptTeacher) {
                        //不订阅非老师
                        for (int i = 0; i < userList.size(); i++) {
                            HashMap user = (HashMap) userList.get(i);
                            int theuid = Integer.parseInt(user.get("agoraUid").toString());
                            if (theuid != teacherId) {
                                mRtcEngine.muteRemoteAudioStream(theuid,true);
                            }
                        }
                        mRtcEngine.muteRemoteAudioStream(teacherId,false);
                    } else {
                        for (int i = 0; i < userList.size(); i++) {
                            HashMap user = (HashMap) userList.get(i);
                            int theuid = Integer.parseInt(user.get("agoraUid").toString());

                            mRtcEngine.muteRemoteAudioStream(theuid,false);
                        }
                    }
                }
            }

            // Quit, sound and camera always; raise and mic only when the page allows them. The
            // order here is their order in the column.
            actionList.clear();
            actionList.add(btnQuit);
            actionList.add(btnSound);
            actionList.add(btnCamera);

            isRaise = useRaise;
            if (useRaise) {
                btnRaise.setImageResource(R.drawable.raise);
            } else {
                btnRaise.setImageResource(R.drawable.raise1);
            }
            if (enableRaise) {
                actionList.add(btnRaise);
            }

            if (enableMic) {
                Log.d(TAG, "reloadUserView: 添加了mic");
                actionList.add(btnMic);
            } else {
                Log.d(TAG, "reloadUserView: 关闭了mic");
            }

            isMicOn = useMic;
            if (useMic) {
                // The local mute follows the page's mic flag on every update.
                mRtcEngine.muteLocalAudioStream(false);
                btnMic.setImageResource(R.drawable.openmic);
            } else {
                mRtcEngine.muteLocalAudioStream(true);
                btnMic.setImageResource(R.drawable.closemic);
            }

            reloadActionTool();
        }

        if (uid == stageId) {
            setLayerWithType(fl, 3, uid);
        }
        if (uid- teacherId == 0) {
            setLayerWithType(fl, 2, uid);
        }

        // Visitors end with quit and sound only, replacing the list built above.
        if (isVisitor) {
            actionList.clear();
            actionList.add(btnQuit);
            actionList.add(btnSound);
            reloadActionTool();
        }
    }

    /**
     * Hides every child of the tool column, then shows tools by mode. In the three teaching modes
     * each listed action goes in a column: at density 3 the third (i = 2) sits at y = (int)(2*41*3
     * + 16.5) = 262, each 105 px square.
     */
    public void reloadActionTool() {
        Log.d(TAG, "reloadActionTool: actionTool.getChildCount() "+actionTool.getChildCount());
        for (int i = 0; i < actionTool.getChildCount(); i++) {
            actionTool.getChildAt(i).setVisibility(View.INVISIBLE);
        }

        // An empty mode means no room details yet, so nothing is shown.
        if (mode.length() < 1) {return;}
        if (mode.equals("GENERAL") || mode.equals("DISCUSS") || mode.equals("GUIDE")) {
            //全部显示 只支持 授课 各自练习 单独讲解
            for (int i = 0; i < actionList.size(); i++) {
                View action = (View)actionList.get(i);
                action.setVisibility(View.VISIBLE);
                setFrame(action, (int)(scale*5.5), (int)(i*41*scale+ scale*5.5), iconw, iconw);
            }
            //老师
            if (isTeacher) {
                this.btnTeach.setEnabled(true);
            }

        }  else  if (mode.equals("ENSEMBLE") ) {
            //齐奏模式
            if (isTeacher) {
                this.btnTeach.setEnabled(true);
                this.btnstartEm.setText("开始");
                this.btnstartEm.setVisibility(View.VISIBLE);
            }
        } else if (mode.equals("ENSEMBLEING") ) {
            //齐奏模式
            if (isTeacher) {
                this.btnTeach.setEnabled(false);
                this.btnstartEm.setVisibility(View.VISIBLE);
                this.btnstartEm.setText("结束");
            }
        }

        this.timeLabel.setVisibility(View.VISIBLE);

        // The clock sits near the column's bottom: with backHeight 1080 and iconw 105 its top is
        // 1080 - 200 - 105 = 775.
        setFrame(timeLabel,(int)(scale*2.5), (int)(backHeight-(padd*2+sHeight))-iconw, toolWidth-(int)(5*scale),(int)((((double)iconw)*0.8)));

        this.btnTeach.setVisibility(View.VISIBLE);
        // The teach button sits above it at 880 - 105*2.4 = 628, 115 px high.
        setFrame(btnTeach,(int)(scale*2.5), (int)(backHeight-(padd*2+sHeight)-((double)iconw)*2.4), toolWidth-(int)(5*scale),(int)(iconw * (double)(1.1)));
    }

    /**
     * Finds the surface by id, or makes a renderer view from the engine and gives it that id.
     */
    public SurfaceView getRemoteView(int uid) {
        SurfaceView btnImg = findViewById(uid);
        if (btnImg == null) {
            btnImg = RtcEngine.CreateRendererView(getBaseContext());
            btnImg.setId(uid);
        }
        return btnImg;
    }

    public void micSetView(Integer uid, View v) {
        Log.d(TAG, "quitView: mic"+uid);

        // Looks up the member's map: teacherMap for the teacher, stageMap for the stage member,
        // else the first match in userList.
        HashMap userMap = uid == teacherId ? teacherMap : uid == stageId ? stageMap : null;
        for (Object user : userList) {
            if (userMap == null && Integer.parseInt(((HashMap) user).get("agoraUid").toString()) == uid) {
                userMap = (HashMap) user;
            }
        }
        // Only a teacher sends the request, flipping the map's current mic flag, which must be
        // present.
        if (isTeacher && userMap != null ) {
            boolean mic = (boolean)userMap.get("mic");

            if (mic) {
                javaToJs("mute-mic",""+uid);
            } else {
                javaToJs("unmute-mic",""+uid);
            }
        }

    }

    public void handSetView(Integer uid, View v) {
        Log.d(TAG, "quitView: hand"+uid);
        // A teacher tapping a hand icon puts that member on stage, with the same mode switches as
        // a tap on the tile.
        if (isTeacher ) {

            if (uid  == myUid) {
                if  (isTeach == 2  || isTeach == 1) {
                    changediscuss2(this.btnTeach);
                }
            } else if (isTeach == 1) {
                this.changeguide2(null);
            }
            javaToJs("on-stage", "" + uid);
        }
    }

    public void moveActionWith(Integer H, Integer H1, Integer scale) {
    }

    /**
     * Leaves, releases the engine and closes at once, without telling the page.
     */
    public void quitViewback(View v) {
        Log.d(TAG, "quitView: 退出");
        leaveChannel();
        RtcEngine.destroy();
        finish();
    }

    /**
     * Releases the engine but keeps the screen, showing an exit message and telling the page;
     * dealjsAction's exit-page branch is where finish runs.
     */
    public void quitView1( View v) {
        Log.d(TAG, "quitView: 退出");
        leaveChannel();
        RtcEngine.destroy();
        showLoading();
        javaToJs("exit-page","");

        loadingtext.setText("正在退出");
    }

    public void quitView( View v) {
        finish();
    }

    public void raiseHand(View v) {
        // isRaise mirrors the local raise flag, so this sends the opposite state for the page to
        // apply.
        if (isRaise) {
            javaToJs("mute-raise",""+myUid);
        } else {
            javaToJs("unmute-raise",""+myUid);
        }
        Log.d(TAG, "soundSet: 举手设置");
    }
    /**
     * Overload for a button: asks the page to flip the local mic; the engine changes later, from
     * the page's reply or the next room details.
     */
    public void setMic( View v) {
        Log.d(TAG, "soundSet: mic设置");
        if (isMicOn) {
            javaToJs("mute-mic",""+myUid);
        } else {
            javaToJs("unmute-mic",""+myUid);
        }
    }
    public void setCamera1(View v) {
        Log.d(TAG, "soundSet: 相机设置");
        mRtcEngine.switchCamera();
    }

    public void soundSet1(View v) {
        Log.d(TAG, "soundSet: 声音设置");
        AudioAdjustFragment fragment = AudioAdjustFragment.newInstance();
        // The dialog gets this engine before it shows, so its controls act on this call's audio.
        fragment.mRtcEngine = this.mRtcEngine;
        fragment.show(getSupportFragmentManager(), AudioAdjustFragment.class.getSimpleName());
    }
    public void setStartEm(View v) {
        Log.d(TAG, "setStartEm: ");
        // ENSEMBLEING means an ensemble is running, so the button ends it; otherwise it starts
        // one.
        if (this.mode.equals("ENSEMBLEING")) {
            javaToJs("end-ensemble", "");
        } else {
            javaToJs("start-ensemble", "");

        }
    }
    /**
     * Teacher only: item 0 sets isTeach 1 and requests teach mode, item 1 sets 2 and requests
     * discuss mode. The next room details overwrite isTeach from the page's mode.
     */
    public void changeTeach2(View v) {
        //模式变换
        if (isTeacher) {
            Log.d(TAG, "讲台授课");

            final String[] items = new String[]{"讲台授课", "各自练习"};

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("讲台授课");

            builder.setItems(items, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Toast.makeText(AutoPhoneChatViewActivity.this, items[which], Toast.LENGTH_SHORT).show();
                    if (which == 0) {
                        isTeach = 1;
                        javaToJs("switch-mode-teach","");
                    }
                    if (which == 1) {
                        isTeach = 2;
                        javaToJs("switch-mode-discuss","");
                    }
                }
            });
            builder.show();
        }
    }

    public void changediscuss2(View v) {
        Log.d(TAG, "changeTeach: 教育模式1");
        // isTeach changes for anyone, but only a teacher's request reaches the page.
        isTeach = 1;
        if (isTeacher) {
            javaToJs("switch-mode-discuss","");
        }
    }
    public void changeguide2(View v) {
        Log.d(TAG, "changeTeach: 教育模式1");
        isTeach = 2;
        if (isTeacher) {
            javaToJs("switch-mode-guide","");
        }
    }
    public void changeensemble(View v) {
        Log.d(TAG, "changeTeach: 齐奏模式1");
        // Sets isTeach 3, a value the room details never produce, and lets only a teacher request
        // ensemble mode.
        isTeach = 3;
        if (isTeacher) {
            javaToJs("switch-mode-ensemble","");
        }
    }

    /**
     * These three only forward a toggle action to the page.
     */
    public void setRing(View v) {
        Log.d(TAG, "setRing: ");
        javaToJs("toggle-metro-set","");
    }

    public void setNotice(View v) {
        Log.d(TAG, "setNotice: ");
        javaToJs("toggle-metro-notice","");
    }
    public void paino(View v) {
        Log.d(TAG, "setRing: ");
        javaToJs("toggle-metro-paino","");
    }

    private void javaToJs(String action, String param) {
        // 指定调用JS的方法
        String event = "originAgoraPluginEventCb";
        // javaToJs("on-stage", "123") runs
        // originAgoraPluginEventCb({'action':'on-stage','param':'123'}) in the page;
        // evaluateJavascript needs the UI thread.
        String url = event + "({'action':'" + action + "','param':'"+param+"'})";
        Log.d(TAG, "backStbackStbackStbackSt : "+url);
        // The callback only logs the value the page returns.
        myWebview.evaluateJavascript(url, new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String value) {
                Log.d(TAG, "onReceiveValue: "+value);
            }
        });
        // 调用JS函数，JS接收后处理数据
    }

}
