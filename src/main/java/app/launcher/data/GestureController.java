/*
 * Turns fling gestures on a player screen into live-channel switches and music-stream volume
 * changes. The constructor reads the Activity's screen size, wraps a GestureListener in a
 * GestureDetector and asks ChannelListManager for channels, whose callbacks set or clear
 * videoList. Callers pass touch events to onTouch and keep currentVideo current through
 * setCurrentVideo. Horizontal flings reach switchTo, which acts only when both fields are set and
 * the current item is LIVE or VIRTUAL_LIVE. playNextLive, playPreviousLive and switchTo all read
 * and write lastSwitchTime, so a switch less than one second after the previous one is dropped.
 */
package app.launcher.data;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;

import app.itv.core.types.ProgramKind;

import cn.drarito.framework.vedio.api.v3.bean.VedioBaseInfo;
import cn.drarito.framework.vedio.api.v3.bean.VedioDetailInfo;
import cn.drarito.mobile.tv.activity.PlayerActivity;

import java.util.List;

public class GestureController implements ChannelListManager.ChannelListCallback {

  static final String TAG = "moon";
  public static GestureController instance;
  public GestureDetector detector = null;
  public Context context = null;
  public boolean gestureEnabled = true;

  public VedioBaseInfo currentVideo = null;
  public List<VedioDetailInfo> videoList = null;
  public int screenWidth = 0;
  public int screenHeight = 0;

  /**
   * Starts at construction time, so a channel switch attempted within the first second after an
   * instance is built is ignored.
   */
  public Long lastSwitchTime = System.currentTimeMillis();

  public AudioManager audioManager;

  public GestureController(Context context){

    this.context = context;
    this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    detector = new GestureDetector(context, new GestureListener());

    //get the screen size
    DisplayMetrics dm = new DisplayMetrics();
    // The context must be an Activity; any other Context makes this cast throw a
    // ClassCastException.
    Activity curActivity = (Activity) this.context;
    curActivity.getWindowManager().getDefaultDisplay().getMetrics(dm);
    screenWidth = dm.widthPixels;
    screenHeight = dm.heightPixels;

    //try to get current channel list.
    ChannelListManager.getInstance().requestChannels(this);
  }

  public static GestureController getInstance(Context context){
    // A new instance is built whenever the caller's context differs from the kept one.
    if(instance == null || instance.context != context) instance = new GestureController(context);
    return instance;
  }

  /**
   * With videoList null, every switch is refused until onChannelsLoaded delivers a fresh list.
   */
  public void reset(){
    videoList = null;
    ChannelListManager.getInstance().clear();
    ChannelListManager.getInstance().requestChannels(this);
  }

  @Override
  public void onChannelsLoaded(List<VedioDetailInfo> channels) {
    this.videoList = channels;
  }

  @Override
  public void failure(Throwable e) {
    this.videoList = null;
  }

  /**
   * Returns true only when the detector reports the event as handled.
   */
  public boolean onTouch(MotionEvent motionEvent){
    if (detector.onTouchEvent(motionEvent)) {
      return true;
    }

    return false;
  }

  public void setCurrentVideo(VedioBaseInfo currentVideo) {
    this.currentVideo = currentVideo;
  }

  public void setGestureEnabled(boolean enabled) {
    this.gestureEnabled = enabled;
  }

  public class GestureListener extends GestureDetector.SimpleOnGestureListener {

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

      // Minimum fling speed on the dominant axis, in pixels per second as GestureDetector reports
      // velocity.
      int mSpeedThreshold = 200;

      int deltaX = (int) Math.abs(e1.getX() - e2.getX());
      int deltaY = (int) Math.abs(e1.getY() - e2.getY());

      //播放区域滑动上下改变音量
      if (screenHeight > 0 && e1.getY() < screenHeight / 1.2) {
        // Flings that start at or below screenHeight / 1.2 (900 px on a 1080 px screen) skip every
        // branch. A horizontal fling needs more than 100 px of travel, more horizontal than
        // vertical movement, and speed over the threshold; right to left means next, left to right
        // means previous.
        if (e1.getX() - e2.getX() > 100 && deltaX > deltaY && Math.abs(velocityX) > mSpeedThreshold) {
          Log.d(TAG, "fling left ");
          // While SmartManager reports a pending play request, no switch is made, but the fling
          // still counts as handled.
          if(!SmartManager.getInstance().isPlayRequested()) {
            switchTo("next");
          }
          return true;
        } else if (e2.getX() - e1.getX() > 100 && deltaX > deltaY && Math.abs(velocityX) > mSpeedThreshold) {
          Log.d(TAG, "Fling right ");
          if(!SmartManager.getInstance().isPlayRequested()) {
            switchTo("pre");

          }
          return true;
        } else if (e2.getY() - e1.getY() > 100 && deltaY > deltaX && Math.abs(velocityY) > mSpeedThreshold) {
          // A downward fling lowers the volume one step per full 100 px. For example, 350 px gives
          // 3 steps, so volume 5 becomes 2, and the result is clamped at 0.
          int mMaxVolume = getAudioManager(GestureController.this).getStreamMaxVolume(AudioManager.STREAM_MUSIC);
          int currVolume = getAudioManager(GestureController.this).getStreamVolume(AudioManager.STREAM_MUSIC);
          Log.d(TAG, "maxVolume=" + mMaxVolume + "currVolume=" + currVolume);
          int moveY = (int) (e2.getY() - e1.getY());

          int dur = 100;
          moveY = moveY / dur;

          int a = currVolume - moveY;
          if (a < 0) {
            a = 0;
          }

          // Only the volume branches check gestureEnabled; they return false when it is off, and
          // channel switching ignores the flag.
          if (!isGestureEnabled(GestureController.this)) {
            return false;
          }

          getAudioManager(GestureController.this).setStreamVolume(AudioManager.STREAM_MUSIC, a, 0);
          Log.d(TAG, "Fling down " + moveY);
          return true;

        } else if (e1.getY() - e2.getY() > 100 && deltaY > deltaX && Math.abs(velocityY) > mSpeedThreshold) {
          int mMaxVolume = getAudioManager(GestureController.this).getStreamMaxVolume(AudioManager.STREAM_MUSIC);
          int currVolume = getAudioManager(GestureController.this).getStreamVolume(AudioManager.STREAM_MUSIC);
          Log.d(TAG, "maxVolume=" + mMaxVolume + "currVolume=" + currVolume);

          int moveY = (int) (e1.getY() - e2.getY());

          int dur = 100;
          moveY = moveY / dur;

          // An upward fling raises the volume, capped at the stream maximum. For example, volume
          // 12 plus 420 px (4 steps) gives 16, which is capped to a maximum of 15.
          int a = mMaxVolume;
          int c = currVolume + moveY;

          if (c < a) {
            a = c;
          }

          if (!isGestureEnabled(GestureController.this)) {
            return false;
          }

          getAudioManager(GestureController.this).setStreamVolume(AudioManager.STREAM_MUSIC, a, 0);
          Log.d(TAG, "Fling up " + moveY);
          return true;
        }
      }

      // Flings that match no branch, or that start in the lower region, are still reported as
      // handled.
      return true;
    }
  }


  /**
   * 播放下一个频道
   */
  private void playNextLive(){
    // 连续切台判断
    if(System.currentTimeMillis() - lastSwitchTime < 1000) {
      Log.d("itvapp", "GestureUtils switch interval not enough one second");
      return;
    }
    // The timestamp is updated before the validity checks, so a refused attempt still opens a new
    // one-second window.
    lastSwitchTime = System.currentTimeMillis();
    if (currentVideo == null
        || videoList == null
        || (

        currentVideo.getType() != ProgramKind.LIVE
            && currentVideo.getType() != ProgramKind.VIRTUAL_LIVE

    )


        ) {
      return;
    }


    // found marks the current id, and the next loop pass takes the item that follows it.
    boolean found = false;
    VedioBaseInfo nextVideo = null;


    for (VedioBaseInfo vedio : videoList) {
      if (found) {
        nextVideo = vedio;
        found = false;
        break;
      }
      if (currentVideo.getId().equals(vedio.getId())) {
        found = true;
      }
    }

    // found is still true only when the current item was last, so the list wraps to its first
    // item.
    if (found) {
      // current video is last one, then play the first
      nextVideo = videoList.get(0);
    }

    if (nextVideo == null) {
      return;
    }

    // call player
    Intent intent = new Intent(context, PlayerActivity.class);
    intent.putExtra("PARM_VEDIO", nextVideo);
    context.startActivity(intent);
  }


  /**
   * 播放上一个频道
   */
  private void playPreviousLive() {

    // 连续切台判断
    if(System.currentTimeMillis() - lastSwitchTime < 1000) {
      Log.d("itvapp", "GestureUtils switch interval is not enough one second");
      return;
    }
    lastSwitchTime = System.currentTimeMillis();
    if (currentVideo == null
        || videoList == null
        || (currentVideo.getType() != ProgramKind.LIVE && currentVideo.getType() != ProgramKind.VIRTUAL_LIVE)) {
      return;
    }




    VedioBaseInfo previousVideo = null;
    // previousVideo ends as the item just before the current id. If the id is absent, it ends as
    // the list's last item.
    for (VedioBaseInfo vedio : videoList) {
      if (currentVideo.getId().equals(vedio.getId())) {
        break;
      }
      previousVideo = vedio;
    }

    // null here means the current item is first (or the list is empty, where get throws), so the
    // choice wraps to the last item.
    if (previousVideo == null) {
      // current is first one, then play the last one
      previousVideo = videoList.get(videoList.size() - 1);
    }

    if (previousVideo == null) {
      return;
    }


    // call player
    Intent intent = new Intent(context, PlayerActivity.class);
    intent.putExtra("PARM_VEDIO", previousVideo);
    context.startActivity(intent);
  }

  private void switchTo(String type) {

    // 连续切台判断
    if(System.currentTimeMillis() - lastSwitchTime < 1000) {
      Log.d("itvapp", "GestureUtils switch interval not enough one second");
      return;
    }
    lastSwitchTime = System.currentTimeMillis();
    if (currentVideo == null || videoList == null || videoList.size() <= 0
        || (currentVideo.getType() != ProgramKind.LIVE && currentVideo.getType() != ProgramKind.VIRTUAL_LIVE)
        ) {
      return;
    }

    VedioBaseInfo nextVideo = null;

    // Both start at the first item and track the lowest and highest channel numbers among the
    // items scanned before the current one.
    VedioBaseInfo first = videoList.get(0);
    VedioBaseInfo last = videoList.get(0);

    try {
      int current = 0;
      if(currentVideo != null) {
        // getNumber must parse as an int. A NumberFormatException lands in the final catch, so
        // nothing plays, but lastSwitchTime has already been updated.
        current = Integer.parseInt(currentVideo.getNumber());
      }



      boolean found = false;
      int foundNum = 0;
      int i;
      // The scan stops at the current id. Before that, "next" keeps the smallest number above
      // current and "pre" the largest below. For example, with numbers [3, 7, 5], current 4 and
      // the id absent, "next" picks 7 and then 5.
      for(i = 0; i < videoList.size(); i++){


        if (currentVideo.getId().equals(videoList.get(i).getId())) {
          found = true;
          break;
        }

        int tempCurrent = Integer.parseInt(videoList.get(i).getNumber());
        // next
        if("next".equals(type)) {
          if(tempCurrent > current) {
            if(
                nextVideo == null ||
                    (nextVideo!=null && tempCurrent < foundNum)) {

              nextVideo = videoList.get(i);
              foundNum = Integer.parseInt(nextVideo.getNumber());
            }
          }
          // previous
        } else if("pre".equals(type)) {
          if(tempCurrent < current) {
            if(
                nextVideo == null ||
                    (nextVideo!=null && tempCurrent > foundNum)) {
              nextVideo = videoList.get(i);
              foundNum = Integer.parseInt(nextVideo.getNumber());
            }
          }
        }






        // track the lowest and highest channel numbers for wrap-around
        if (first!=null&&last!=null) {
          int tempInt = Integer.parseInt(videoList.get(i).getNumber());
          if (tempInt > Integer.parseInt(last.getNumber())) {
            last = videoList.get(i);
          } else if (tempInt < Integer.parseInt(first.getNumber())) {
            first = videoList.get(i);
          }
        }
      }

      // next
      if(found) {
        // When the id was found, the choice by number is replaced by the positional neighbour,
        // wrapping around: "next" from the last index goes to index 0.
        if("next".equals(type)) {
          nextVideo = videoList.get(i + 1 >= videoList.size() ? 0 : i + 1);
          // previous
        } else if ("pre".equals(type)) {
          nextVideo = videoList.get(i == 0 ? videoList.size() - 1 : i - 1);
        }
      } else {
        if("next".equals(type)) {
          // The id was not found, so "next" wraps to the lowest-numbered item only when current is
          // at or above the highest number seen; otherwise the closest pick stands.
          if(current>=Integer.parseInt(last.getNumber())) {
            nextVideo = first;
          }
        } else if ("pre".equals(type)) {
          if(current<=Integer.parseInt(first.getNumber())) {
            nextVideo = last;
          }
        }
      }

      // If no candidate qualified, or the type was neither "next" nor "pre", the first list item
      // is played.
      if(nextVideo==null) {
        nextVideo = videoList.get(0);
      }

      if (nextVideo == null) {
        return;
      }

      // call player
      Intent intent = new Intent(context, PlayerActivity.class);
      intent.putExtra("PARM_VEDIO", nextVideo);
      context.startActivity(intent);
    }catch (Exception e) {

    }
  }


  /**
   * Static accessors that let the inner GestureListener read the outer instance's fields and call
   * switchTo.
   */
  public static int getScreenHeight(GestureController gestureController) {
    return gestureController.screenHeight;
  }

  public static void switchTo(GestureController gestureController, String s) {
    gestureController.switchTo(s);
  }

  public static AudioManager getAudioManager(GestureController gestureController) {
    return gestureController.audioManager;
  }

  public static boolean isGestureEnabled(GestureController gestureController) {
    return gestureController.gestureEnabled;
  }
}
