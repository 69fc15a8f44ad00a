/*
 * Computes FrameLayout positions and sizes for video tiles from public size fields that the caller
 * fills in first: tile sizes, the background area, the header height and the spacing padd. Each
 * method builds new LayoutParams and places a tile through its left and top margins. Depending on
 * the method, tiles go in a stage layout (one tile at the left, the rest in two columns beside
 * it), a fixed-column grid, a vertical stack of 4:3 tiles, or a single horizontally centred row.
 * GetMonitorWithType sets padd to 10, so every later call uses that spacing.
 */
package com.ELVILIA.aigxPractice.rtcsdk;

import android.util.Log;
import android.widget.FrameLayout;

public class FrameManager {

    public int lWidth;
    public int lHeight;
    public int sWidth;
    public int sHeight;
    public int backHeight;
    public int backWidth;
    public int headHeight;
    /**
     * Gap kept between tiles and around the edges. GetMonitorWithType overwrites it with 10.
     */
    public   int padd;
    private static final String TAG = "FrameManager";
    public FrameLayout.LayoutParams GetSizeWithType(MoreLiveVideoChatViewActivity.screenLayout sl, Integer position){
        FrameLayout.LayoutParams returnSize= new FrameLayout.LayoutParams(lWidth,lHeight);
        int x;
        int y;

        //当前布局方式为讲台布置 否则为宫格布局
        if (sl == MoreLiveVideoChatViewActivity.screenLayout.showphonestage) {
            //第0个位置单独设置
            if (position==0){
                //左侧留padd
                x = padd;
                //屏幕垂直居中
                y = (backHeight - sHeight)/2;

                returnSize.leftMargin = x;
                returnSize.topMargin = y;
                returnSize.width = sWidth;
                returnSize.height = sHeight;
            }else {
                // Position 0 is the large tile, so the rest shift down by one and start right of it,
                // at column 0, row 0.
                int tempPosition = position - 1;
                //得到在第几列 每行两个
                x = tempPosition%2;
                //得到在第几行
                y = tempPosition/2;
                //分配左侧边距
                x = padd*2 + sWidth + x*(padd + lWidth);
                //分配上侧边衬
                y = padd+y*(padd + lHeight);
                // Example: padd 10, sWidth 400, lWidth 200, lHeight 150, position 3 gives
                // tempPosition 2, which is column 0, row 1, so leftMargin is 20+400=420 and
                // topMargin is 10+160=170.
                returnSize.leftMargin = x;
                returnSize.topMargin = y;
                returnSize.width = lWidth;
                returnSize.height = lHeight;
            }
        }else {
            //宫格布局的时候横屏一排4个 position除以四求余得到
            x = position%4;
            //得到在第几行 前面一除就得了
            y = position/4;
            // Each column adds one tile width plus one gap after the leading padd, so position 5
            // lands at column 1, row 1.
            x = padd+x*(padd + lWidth);
            y = padd+y*(padd + lHeight);
            returnSize.leftMargin = x;
            returnSize.topMargin = y;
            returnSize.width = lWidth;
            returnSize.height = lHeight;
        }
        return  returnSize;
    }

    public FrameLayout.LayoutParams GetAutoSizeWithType(Integer type,Integer index){
        FrameLayout.LayoutParams returnSize= new FrameLayout.LayoutParams(lWidth,lHeight);
        //特殊布局
        if (type==1) {
            Log.d(TAG, "GetAutoSizeWithType: 特殊布局");
            if (index==0){
                returnSize.leftMargin = padd;
                returnSize.topMargin = (backHeight - sHeight)/2;
                returnSize.width = sWidth;
                returnSize.height = sHeight;
            }else {
                // Every non-zero index gets this same spot, one tile width plus two gaps from the
                // left.
                returnSize.leftMargin = padd*2 + lWidth;
                returnSize.topMargin = padd ;
                returnSize.width = lWidth;
                returnSize.height = lHeight;
            }
        }else {
            //普通布局 每行两个
            Log.d(TAG, "GetAutoSizeWithType: 普通布局");
            // Two columns: index 3 gives column 1, row 1.
            int x = index%2;
            int y = index/2;
            returnSize.leftMargin = padd+x*(padd + lWidth);
            returnSize.topMargin = padd+y*(padd + lHeight);
            returnSize.width = lWidth;
            returnSize.height = lHeight;
        }

        return  returnSize;
    }

    public FrameLayout.LayoutParams GetMonitorWithType(Integer position,Integer positionY,Integer sum){
        //宽度铺满减去两侧边距 高度按4:3计算
        padd = 10;
        // Example: backWidth 720 gives a width of 700 and a 4:3 height of 525.
        Integer wWidth = backWidth - padd*2;
        Integer wHeight = wWidth*3/4;
        Integer offset = 0 ;
        //总高度不足屏幕高度时垂直居中
        if(padd+ (padd+ wHeight)*sum < backHeight){
            // Half the leftover height. Example: backHeight 1280, sum 2: 1280-10-1070=200, so the
            // offset is 100 and positionY 1 sits at 100+10+535=645.
            offset = (backHeight - padd  - (padd+wHeight )*sum)/2 ;
        }
        FrameLayout.LayoutParams returnSize= new FrameLayout.LayoutParams(wWidth,wHeight);
        returnSize.leftMargin = padd;
        returnSize.topMargin = offset + padd+ (padd+ wHeight)*positionY ;
        return returnSize;
    }


    public FrameLayout.LayoutParams GetPhoneSizeWithType(Integer total,Integer position,Integer columnNum){
        //根据position与columnNum 获取左边距
        //左边距数字
        Integer placeLeftPadd = padd,placeTopPadd = padd;
        Log.d(TAG, "GetPhoneSizeWithType: "+headHeight+"  "+ backWidth+"  "+backHeight);
        FrameLayout.LayoutParams returnSize= new FrameLayout.LayoutParams(lWidth,lHeight);
        returnSize.width = sWidth;
        returnSize.height = sHeight;

        //剩余宽度大于0时水平居中
        if(backWidth-padd - (padd + returnSize.width  )*columnNum > 0){
            // Centres the row of columnNum tiles. Example: backWidth 1000, padd 10, sWidth 200,
            // three columns: (1000-10-630)/2=180.
            placeLeftPadd = (backWidth-padd - (padd + sWidth  )*columnNum) / 2;
        }




        Log.d(TAG, "GetPhoneSizeWithType: "+placeTopPadd);
        // Each position shifts right by one tile plus one gap, so position 1 starts at
        // 180+210=390. If the row does not fit, it starts at padd.
        returnSize.leftMargin = placeLeftPadd + (sWidth + padd)*position;
        returnSize.topMargin = placeTopPadd;


        return  returnSize;
    }



}
