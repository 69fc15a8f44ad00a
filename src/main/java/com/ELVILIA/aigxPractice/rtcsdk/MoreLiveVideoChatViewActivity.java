package com.ELVILIA.aigxPractice.rtcsdk;

/**
 * Only the layout kinds FrameManager.GetSizeWithType takes; the screen itself is not part of this
 * program.
 */
public class MoreLiveVideoChatViewActivity {
    public enum screenLayout {
        //讲台布局
        showphonestage,
        //宫格布局
        showgrid
    }
}
