/*
 * Drives playback through one current PlaySession and answers PlayerController queries by
 * delegating to it, returning 0 or null when there is no session. play checks its input, releases
 * any earlier session, records the requested info and play type, notifies listeners, and then
 * starts playback through a ResumePlayHandler, optionally waiting for a BaseInfoCallback found in
 * the bundle. loadAndPlay resolves LINK_VOD series and COD groups through asynchronous DAO calls
 * whose callbacks call loadAndPlay again before PlaySession.create builds the session. Load
 * failures reach listeners as PlayException code 651 with a detail code.
 */
package app.player.control;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import app.adverts.net.StringUtils;
import app.error2.CodedException;
import app.base.DebugMode;
import app.error.PlayException;
import app.itv.core.types.ProgramKind;
import app.player.callback2.BaseInfoCallback;
import app.player.callback2.ConfirmCallback;
import app.playback.session.CodPlaySession;
import app.playback.session.LivePlaySession;
import app.playback.session.PlaySession;
import app.playback.session.PlayerStatusChecker;
import app.player.control.PlayReport.PlayType;
import app.stream.QualityLevel;

import cn.drarito.framework.vedio.api.v3.bean.GroupInfo;
import cn.drarito.framework.vedio.api.v3.bean.PlayStatusInfo;
import cn.drarito.framework.vedio.api.v3.bean.VedioBaseInfo;
import cn.drarito.framework.vedio.api.v3.bean.VedioDetailInfo;
import cn.drarito.framework.vedio.api.v3.bean.VedioScheduleInfo;
import cn.drarito.framework.vedio.api.v3.dao.CodDAO;
import cn.drarito.framework.vedio.api.v3.dao.ICallback;
import cn.drarito.framework.vedio.api.v3.dao.SeriesDAO;
import cn.drarito.framework.vedio.api.v3.dao.VedioListDAO;

import java.util.List;

public class PlayerManager extends PlayerController {

	/**
	 * Info from the last play call; it is the fallback when the session has none, and it is
	 * cleared by the release methods only when no session exists.
	 */
	public VedioBaseInfo baseInfo;
	public PlaySession player = null;
	public PlayType playType;

	@Override
	public int getElapsedTime() {
		return player != null ? player.getElapsedTime() : 0;
	}

	/**
	 * For a live program, this returns the session's delay offset only when position and elapsed
	 * time are both positive and elapsed exceeds position (for example position 100 and elapsed
	 * 130); otherwise it returns 0. VOD and all other kinds return getPosition, and missing base
	 * info or type returns 0.
	 */
	@Override
	public int getVideoWidth() {

		VedioBaseInfo base = getBaseInfo();
		if (base != null) {

			ProgramKind type = base.getType();
			if (type == null) {
				return 0;
			}

			if (type.resolveCategory() == ProgramKind.LIVE) {
				if (getPosition() <= 0 || this.getElapsedTime() <= 0) {
					return 0;
				}

				if (getElapsedTime() > getPosition()) {
					// A positive getElapsedTime() implies player is non-null. The cast relies on
					// a live program being played by a LivePlaySession.
					int pos = ((LivePlaySession) player).getDelayOffset();
					return pos > 0 ? pos : 0;
				}

				return 0;
			} else if (type.resolveCategory() == ProgramKind.VOD) {
				return getPosition();
			}

			return getPosition();
		}

		return 0;
	}

	@Override
	public VedioDetailInfo getDetailInfo() {
		// Only a CodPlaySession exposes detail info here; a live or other session gives null.
		if (player != null && player instanceof CodPlaySession) {
			return player.getDetailInfo();
		}

		return null;
	}

	@Override
	public int getLivePosition() {
		if (player instanceof LivePlaySession) {
			return ((LivePlaySession) player).getCurrentPosition();
		}

		return 0;
	}

	@Override
	public int getDuration() {
		return player != null ? player.getDuration() : 0;
	}

	@Override
	public PlayType getPlayType() {
		return playType;
	}

	@Override
	public VedioBaseInfo getBaseInfo() {
		// Prefers the session's own info and falls back to the stored baseInfo when the session
		// has none.
		if (player != null) {
			VedioBaseInfo bInfo = player.getBaseInfo();
			return bInfo == null ? baseInfo : bInfo;
		}

		return baseInfo;
	}

	@Override
	public String getPlayMode() {
		return player != null ? player.getPlayMode() : null;
	}

	@Override
	public int getPosition() {
		return player != null ? player.getPosition() : 0;
	}

	@Override
	public VedioScheduleInfo getScheduleInfo() {
		if (player != null && player instanceof LivePlaySession) {
			return player.getSchedule();
		}

		return null;
	}

	@Override
	public void pause(Context context, Bundle bundle) {
		if (player != null) {
			player.pause();
		}
	}

	@Override
	public void play(final Context context, final Bundle bundle,
					 final VedioBaseInfo info, final PlayType playType) {
		if (context == null) {
			throw new NullPointerException("context  is null");
		}

		if (info == null || info.getType() == null
				|| StringUtils.isBlank(info.getId())) {
			throw new NullPointerException("vedio info is error");
		}

		Bundle params = bundle != null ? bundle : new Bundle();
		// The previous session is released without force before the new info is recorded, so
		// queries made after this point no longer reach the old session.
		if (player != null) {
			player.release(false);
			player = null;
		}
		PlayerStatusChecker.setController(null);
		this.baseInfo = info;
		this.playType = playType;
		// A schedule item is flagged for playback; a detail item is added to the love-channel list
		// instead.
		if (info instanceof VedioScheduleInfo) {
			((VedioScheduleInfo) info).setPlayback(true);
		} else if (info instanceof VedioDetailInfo) {
			VedioListDAO.addToLoveChannel((VedioDetailInfo) info);
		}

		getListeners().notifyBuffer(0); // on video request.

		getListeners().notifyVedioChanged(info);
		final ResumePlayHandler handle = new ResumePlayHandler(context, params, info, this, playType);
		// Without a callback under "PLAY_CONFIRM_CALLBACK", playback resumes at once.
		final BaseInfoCallback callback = (BaseInfoCallback) params.getSerializable("PLAY_CONFIRM_CALLBACK");
		if (callback != null) {

			// playback starts only after the confirmation callback agrees
			callback.reportBaseInfo(info, new ConfirmCallback() {

				public static final long serialVersionUID = 1L;

				@Override
				public void yes() {
					handle.resumePlay();
				}

				@Override
				public void no() {
				}
			});
		} else {
			handle.resumePlay();
		}
	}

	@Override
	public void reloadSchedules() {
		if (player instanceof LivePlaySession) {
			((LivePlaySession) player).reloadSchedules();
		}
	}

	@Override
	public void releasePlayer(Context context, Bundle configure, boolean end) {
		releasePlayer(context, configure, end, false);
	}

	@Override
	public void releasePlayer(Context context, Bundle configure,
								 boolean end, boolean force) {

		// With end set, the buffering start and end times are reset to -1 and the core player is
		// stopped; an "isReleasePlay" flag also releases the core player and resets the events of
		// the session just released.
		if (player != null) {

			player.release(force);
			if (end) {

				PlayStatusInfo status = app.player.core.PlayerManager.getInstance()
						.getStatusInfo();
				if (status != null) {
					status.setBufferingStatusStartTime(-1);
					status.setBufferingStatusEndTime(-1);
				}
				app.player.core.PlayerManager.getInstance().stop();
			}

			if (configure != null
					&& configure.getBoolean("isReleasePlay", false))
			{
				Log.i("itvapp", "BaseVedioManager isReleasePlay true");
				app.player.core.PlayerManager.getInstance().release();
				PlayReport pe = player.getPlayerEvents();
				pe.reset();
			}
		} else {
			baseInfo = null;
		}
	}

	@Override
	public void resume(Context context, Bundle bundle) {
		if (player != null) {
			player.resume();
		}
	}

	@Override
	public void seekTo(Context context, Bundle bundle, int sec) {
		if (player != null) {
			player.seek2(sec);
		}
	}

	@Override
	public void selectTrack(QualityLevel quality, int position) {
		if (player != null) {
			player.selectTrack(quality, position);
		}
	}

	/**
	 * Like releasePlayer, but passes speedFlag to the session and skips the buffering-time reset
	 * and the isReleasePlay handling.
	 */
	@Override
	public void releaseAbnormal(Context context, Bundle configure, boolean end,
								int speedFlag) {
		if (player != null) {
			player.releaseAbnormal(speedFlag);
			if (end) {
				Log.i("itvapp", "BaseVedioManager:" + "unNormorlRelease()");
				app.player.core.PlayerManager.getInstance().stop();
			}
		} else {
			baseInfo = null;
		}
	}

	/**
	 * LINK_VOD with no children loads the series and returns, and LoadCallback re-enters here with
	 * the result; otherwise it plays the first child. COD always returns after starting
	 * CodDAO.load. Every other kind creates its session directly.
	 */
	public void loadAndPlay(Context context, Bundle bundle, VedioBaseInfo vinfo, int playIndex, PlayType playType) {

		ProgramKind type = vinfo.getType();

		switch (type) {
			case LINK_VOD:
				List<VedioDetailInfo> children = ((VedioDetailInfo) vinfo).getChild();
				if (children == null || children.isEmpty()) {
					// no episodes yet: load the series first
					getListeners().notifyBuffer(0);
					SeriesDAO.load((VedioDetailInfo) vinfo, new LoadCallback(context, bundle, playIndex, playType));
					return;
				}

				// The first episode replaces vinfo; playIndex is passed on unchanged.
				vinfo = children.get(0);
				break;
			case COD:
				getListeners().notifyBuffer(0); // on request change cod video.

				VedioDetailInfo info = (VedioDetailInfo) vinfo;
				CodDAO.load(info, new CodLoadCallback(context, bundle, playIndex, playType));

				return;
			default:
				break;
		}

		// This replaces the player field without releasing the old value; play is the method that
		// releases it first.
		player = PlaySession.create(vinfo);
		player.start(context, bundle, vinfo, playIndex, playType);
	}

	/**
	 * Carries the original play arguments across the asynchronous load, so its success can call
	 * loadAndPlay again with the loaded object.
	 */
	public class LoadCallback extends ICallback.AbsCallback {

		public Context context = null;
		public Bundle bundle = null;
		public PlayType playType;
		public int playIndex = -1;

		public LoadCallback(Context context, Bundle bundle, int playIndex, PlayType playType) {

			this.context = context;
			this.bundle = bundle;
			this.playIndex = playIndex;
			this.playType = playType;
		}

		@Override
		public void success(Object obj) {
			if (obj != null) {
				loadAndPlay(context, bundle, (VedioBaseInfo) obj, playIndex, playType);
			} else {
				// A null result is reported as error 651 with detail 2; a failure uses a
				// CodedException's own code, or 1 for any other throwable.
				PlayException error = PlayException.createException(651, getErrorHeader(), 2);
				getListeners().notifyError(error);
			}
		}

		@Override
		public void failure(Throwable e) {
			if (DebugMode.isDebug()) {
				Log.e(PlayerManager.class.getSimpleName(), e.getMessage(), e);
			}

			if (e instanceof CodedException) {
				int errCode = ((CodedException) e).getCode();
				PlayException error = PlayException.createException(651, getErrorHeader(), errCode);
				getListeners().notifyError(error);
			} else {
				PlayException error = PlayException.createException(651, getErrorHeader(), 1);
				getListeners().notifyError(error);
			}
		}
	}

	/**
	 * Two steps: CodDAO.load yields a GroupInfo, then loadNextVod yields the detail to play, which
	 * goes back through loadAndPlay so a session is created for its type.
	 */
	public class CodLoadCallback extends LoadCallback {

		public CodLoadCallback(Context context, Bundle bundle, int playIndex, PlayType playType) {
			super(context, bundle, playIndex, playType);
		}

		@Override
		public void success(Object obj) {
			CodDAO.loadNextVod((GroupInfo) obj, new ICallback.AbsCallback() {

				@Override
				public void success(Object obj) {

					loadAndPlay(context, bundle, (VedioDetailInfo) obj, playIndex, playType);
				}

				@Override
				public void failure(Throwable e) {
					if (DebugMode.isDebug()) {
						Log.e(PlayerManager.class.getSimpleName(), e.getMessage(), e);
					}

					// A detail of 1 is the fallback when the throwable carries no code, matching
					// LoadCallback.failure.
					int errCode = 1;
					if (e instanceof CodedException) {
						errCode = ((CodedException) e).getCode();
					}

					PlayException error = PlayException.createException(651, getErrorHeader(), errCode);
					getListeners().notifyError(error);
				}
			});
		}
	}
}
