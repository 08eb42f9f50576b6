/*
 * Static entry point that decides whether and how an ad slot is shown. show reads the slot's
 * config, applies the show-count limit, a per-mille random roll and channel availability checks,
 * then sends the request down the interstitial, video or banner path, each of which posts to
 * AdController on the main thread. init must run first: it stores the activity, sets the dialog
 * texts and posts a task that loads every channel. Loading progress is a small state machine of
 * handler messages: the plain dialog after 20 s becomes one with a close button, and 10 s later
 * the load times out and is cancelled.
 */
package com.group.gp.ad;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.Toast;

import com.group.gp.logging.Logger;
import com.group.gp.lt.ad.channel.AdChannel;
import com.group.gp.lt.ad.channel.AdChannelRouter;
import com.group.gp.lt.ad.channel.ChannelType;
import com.group.gp.lt.ad.channel.adoperation.AdOperationCallback;
import com.group.gp.lt.ad.channel.adoperation.AdOperationManager;
import com.group.gp.lt.ad.controller.AdController;
import com.group.gp.lt.ad.listener.AdListener2;
import com.group.gp.lt.ad.listener.callback.AdLoadCallback;
import com.group.gp.lt.ad.model.AdConfig;
import com.group.gp.lt.ad.constants.AdConstants.AdType;
import com.group.gp.lt.ad.model.AdRequest2;
import com.group.gp.lt.ad.state.AdState;
import com.group.gp.lt.ad.test.OnlineTestBiz;
import com.ltsdk.Sdk4Unity;

import java.util.Random;

/**
 * The suppression covers the deprecated ProgressDialog used for the loading progress below.
 */
@SuppressWarnings("deprecation")
public class AdManager {
	///region 配置参数
	/** 默认的广告点 */
	public static String defaultSlotId = "210";

	/** 是否开启广告功能，默认为否 */
	public static boolean adEnabled = false;
	
	/** 当前活动对象, 在初始化时赋值 */
	private static Activity activity = null;

	/** 在加载广告在缓冲时显示的文字 */
	private static String loadingMessage = "";

	/** 在加载广告在缓冲时显示的关闭按钮文字 */
	private static String closeButtonText = "";

	/** 初始化任务 */
	private static Runnable initTask = new Runnable() {
		// Loads every channel except Null with one shared callback. If the controller has no Null
		// ad type, it queues MSG_CLOSE_ALL, which calls hideAll.
		@Override
		public void run() {
			AdLoadCallback callback = new AdLoadCallback();
			ChannelType[] types = ChannelType.values();
			for (int i = 0; i < types.length; i++) {
				ChannelType type = types[i];
				if (type == ChannelType.Null) {
					continue;
				}
				AdChannel channel = AdChannelRouter.getChannel(type);
				channel.load(callback);
			}
			if (!AdController.getInstance().hasAdType(AdType.Null)) {
				getHandler().sendEmptyMessage(MSG_CLOSE_ALL);
			}
		}
	};

	/** 进度框 */
	private static ProgressDialog progressDialog = null;

	/** 处理异步调用的Handler */
	private static Handler handler = null;

	/** 标记是否执行过初始化操作 */
	private static boolean initialized = false;

	/** 插页式广告是否正在等待播放 */
	private static boolean interstitialBusy = false;

	/** 视频广告是否正在等待播放 */
	private static boolean videoBusy = false;

	/** Banner是否正在等待播放 */
	private static boolean bannerBusy = false;

	/** 当前进度正在显示的广告渠道 */
	private static ChannelType currentChannel = null;

	/** 当前进度正在显示的广告类型 */
	private static AdType currentAdType = AdType.Video;

	///region 常量
	/** 显示进度框 */
	private static final int MSG_SHOW_PROGRESS = 1;

	/** 隐藏进度框 */
	private static final int MSG_HIDE_PROGRESS = 2;

	/** 进度框深入 */
	private static final int MSG_PROGRESS_DEEPENING = 3;

	/** 关闭广告 */
	private static final int MSG_CLOSE_ALL = 4;

	/** 加载超时 */
	private static final int MSG_LOAD_TIMEOUT = 5;

	/** 显示消息框 */
	private static final int MSG_SHOW_TIP = 6;
	///endregion常量

	/** 获取当前活动对象 */
	public static Activity getActivity() {
		return activity;
	}

	/**
	 * 初始化广告配置
	 * @param act 当前活动对象
	 */
	public static void init(final Activity act) {
		// Makes init run at most once, so a later call with another activity is ignored and the
		// first activity stays stored.
		if (initialized) {
			return;
		}
		initialized = true;

		Logger.init(act);
		Logger.logError("initAd");
		activity = act;
		loadingMessage = "Loading...";
		closeButtonText = "close";
		OnlineTestBiz.initLog();
		// Posting initTask with a 1 ms delay runs channel loading on the main looper after init
		// has returned, not inside it.
		getHandler().postDelayed(initTask, 1);
	}

	/** 关闭广告模块 */
	public static void hideAll() {
		// Drops a pending MSG_CLOSE_ALL from initTask so that hideAll does not run a second time
		// through the handler.
		getHandler().removeMessages(MSG_CLOSE_ALL);
		AdController.getInstance().hideAll();
	}

	private static void showInterstitial(final AdRequest2 request) {
		// A second call within about one second of the first is dropped without calling the
		// listener, because the flag is cleared only after the background thread's one-second
		// sleep.
		if (interstitialBusy) {
			return;
		}
		interstitialBusy = true;
		new Thread() {
			@Override
			public void run() {
				try {
					Thread.sleep(1000);
					interstitialBusy = false;
				} catch (Exception e) {
					Logger.logException(e);
				}
			}
		}.start();
		// Forces the type to AD whatever the caller set, so the controller always treats this
		// request as an interstitial.
		request.adType = AdType.AD;
		getHandler().postDelayed(new Runnable() {
			@Override
			public void run() {
				AdController.getInstance().showInterstitial(request);
			}
		}, 1);
	}

	private static void showVideo(final AdRequest2 request) {
		if (videoBusy) {
			return;
		}
		videoBusy = true;
		new Thread() {
			@Override
			public void run() {
				try {
					Thread.sleep(1000);
					videoBusy = false;
				} catch (Exception e) {
					Logger.logException(e);
				}
			}
		}.start();
		request.adType = AdType.Video;
		getHandler().postDelayed(new Runnable() {
			@Override
			public void run() {
				AdController.getInstance().showVideo(request);
			}
		}, 1);
	}

	/**
	 * 显示广告
	 * @param slotId 广告ID
	 * @param callback 结果回调
	 */
	public static void show(int slotId, AdListener2 callback) {
		// With no config, a non-negative slot fails with the AD type value, while a negative slot
		// is still shown as video with channel Null.
		AdConfig config = AdController.getInstance().getConfig(slotId);
		Logger.logError("show()");
		final AdRequest2 request = new AdRequest2();
		request.listener = callback;
		request.slotId = slotId;
		request.fallback = false;
		request.channel = ChannelType.Null;
		if (config == null) {
			if (slotId >= 0) {
				Logger.logWarning(String.format("位置%d的广告不能显示(服务器控制)", slotId));
				if (callback != null) {
					callback.onFailed(AdType.AD.value);
				}
			} else {
				showVideo(request);
			}
			return;
		}

		// 判断是否上限
		if (config.maxShowCount > 0 && AdController.getInstance().getShowCount(slotId) >= config.maxShowCount) {
			if (callback != null) {
				callback.onLimitReached(config.adType.value);
			}
			return;
		}

		// An AD config with a negative slotId marks the request as a fallback.
		if (config.adType == AdType.AD && config.slotId < 0) {
			request.fallback = true;
		}

		// 判断是否随机到不显示
		if (config.adType == AdType.AD && new Random().nextInt(1000) >= config.probability) {
			if (callback != null) {
				Logger.logInfo("概率控制不显示");
				callback.onFailed(config.adType.value);
			}
			return;
		}

		// The configured channel is kept only if it has this ad type and is under its fail limit;
		// otherwise Null is used.
		request.channel = config.channel;
		if (request.channel != ChannelType.Null) {
			if (AdChannelRouter.getChannel(request.channel).hasAd(config.adType) == false) {
				Logger.logInfo(request.channel + " 没有 " + config.adType + " 广告");
				request.channel = ChannelType.Null;
			} else if (AdChannelRouter.getChannel(request.channel).isOverFailLimit(config.adType)) {
				Logger.logInfo(request.channel + " 的 " + config.adType + " 广告播放失败次数太多，切换为默认广告");
				request.channel = ChannelType.Null;
			}
		}

		// Interstitials first ask AdOperationManager and show only when onCanShow fires; if that
		// request throws, the interstitial is shown directly. VIP users skip interstitials and
		// banners, but never videos.
		if (config.adType == AdType.AD) {
			try {
				AdOperationManager.getInstance().request(activity, new AdOperationCallback(){
					@Override
					public void onCanShow() {
						Logger.logInfo("AdOperation canShow");
						if(!Sdk4Unity.isVip)
						{
							AdManager.showInterstitial(request);
						}
					}
				});
			} catch (Exception ex) {
				Logger.logException(ex);
				if(!Sdk4Unity.isVip)
				{
					AdManager.showInterstitial(request);
				}
			}
		} else if (config.adType == AdType.Video) {
			AdManager.showVideo(request);
		} else {
			// Any type other than AD or Video goes to showBanner, which builds a new request, so
			// the channel and fallback worked out above are not passed on.
			if(!Sdk4Unity.isVip)
			{
				AdManager.showBanner(slotId, callback);
			}
		}
	}

	/**
	 * 显示广告条
	 * @param slotId 广告ID
	 * @param callback 结果回调
	 */
	public static void showBanner(int slotId, AdListener2 callback) {
		// Uses the same one-second busy window as the other paths, so repeated banner calls in
		// quick succession are dropped.
		if (bannerBusy) {
			return;
		}
		bannerBusy = true;
		new Thread() {
			@Override
			public void run() {
				try {
					Thread.sleep(1000);
					bannerBusy = false;
				} catch (Exception e) {
					Logger.logException(e);
				}
			}
		}.start();
		final AdRequest2 request = new AdRequest2();
		request.listener = callback;
		request.slotId = slotId;
		request.fallback = false;
		request.channel = ChannelType.Null;
		request.adType = AdType.Banner;
		getHandler().postDelayed(new Runnable() {
			@Override
			public void run() {
				AdController.getInstance().showBanner(request);
			}
		}, 1);
	}

	/**
	 * 渠道的广告没有准备好时, 把该类型的请求换到其他渠道
	 * @param channel 没有准备好的渠道
	 * @param adType 广告类型
	 */
	public static void switchChannel(ChannelType channel, AdType adType) {
		AdController.getInstance().switchChannel(channel, adType);
	}

	/** 刷新当前广告渠道 */
	public static void refreshChannel() {
		// current can be null before any channel has been chosen, and then nothing is refreshed.
		if (AdChannel.current != null) {
			AdChannel.current.update();
		}
	}

	/**
	 * 显示加载进度
	 * @param channel 正在加载的渠道
	 * @param adType 正在加载的广告类型
	 */
	public static void showProgress(ChannelType channel, AdType adType) {
		// Records which channel and type own the dialog; hideProgress and the timeout both read
		// this pair.
		currentChannel = channel;
		currentAdType = adType;
		getHandler().sendEmptyMessage(MSG_SHOW_PROGRESS);
	}

	/**
	 * 隐藏加载进度
	 * @param channel 渠道
	 * @param adType 广告类型
	 */
	public static void hideProgress(ChannelType channel, AdType adType) {
		// Only the pair that opened the progress can close it, so a late hide from another channel
		// or type leaves the dialog open. Afterwards both fields are reset to Null.
		if (currentChannel == channel && currentAdType == adType) {
			getHandler().removeMessages(MSG_LOAD_TIMEOUT);
			getHandler().sendEmptyMessage(MSG_HIDE_PROGRESS);
			currentAdType = AdType.Null;
			currentChannel = ChannelType.Null;
		}
	}

	/** 显示提示消息 */
	public static void showToast(String message) {
		// The message is posted to the main-thread handler, so showToast can be called from any
		// thread.
		Message msg = new Message();
		msg.what = MSG_SHOW_TIP;
		msg.obj = message;
		getHandler().sendMessage(msg);
	}

	/** 获取异步调用处理器 */
	private static Handler getHandler() {
		if (handler == null) {
			// Bound to the main looper, so every message below, including dialog and toast work,
			// runs on the UI thread.
			handler = new Handler(Looper.getMainLooper()) {
				@Override
				public void handleMessage(Message msg) {
					switch (msg.what) {
						case MSG_SHOW_PROGRESS: {
							AdState.progressShowing = true;
							// A new progress replaces the one still showing, with its deepening and timeout.
							if (progressDialog != null) {
								// The dismiss listener is removed first so that closing the old
								// dialog does not clear progressShowing, which was just set.
								progressDialog.setOnDismissListener(null);
								progressDialog.dismiss();
							}
							getHandler().removeMessages(MSG_PROGRESS_DEEPENING);
							getHandler().removeMessages(MSG_LOAD_TIMEOUT);
							progressDialog = new ProgressDialog(activity);
							progressDialog.setCancelable(false);
							progressDialog.setMessage(loadingMessage);
							progressDialog.setCanceledOnTouchOutside(false);
							progressDialog.show();
							// If no hide arrives within 20 s, the dialog is replaced by one that
							// can be closed.
							getHandler().sendEmptyMessageDelayed(MSG_PROGRESS_DEEPENING, 20000);
						}
						break;
						case MSG_HIDE_PROGRESS: {
							if (progressDialog != null) {
								progressDialog.dismiss();
								progressDialog = null;
							}
							AdState.progressShowing = false;
							getHandler().removeMessages(MSG_PROGRESS_DEEPENING);
							// Removes any further queued hides, since the dialog is already gone.
							getHandler().removeMessages(MSG_HIDE_PROGRESS);
						}
						break;
						case MSG_PROGRESS_DEEPENING: {
							if (progressDialog != null) {
								progressDialog.dismiss();
							}
							// The replacement adds a close button, which the user can tap to end
							// the wait at once.
							progressDialog = new ProgressDialog(activity);
							progressDialog.setMessage(loadingMessage);
							progressDialog.setCancelable(false);
							progressDialog.setCanceledOnTouchOutside(false);
							progressDialog.setButton(ProgressDialog.BUTTON_POSITIVE, closeButtonText, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									progressDialog.dismiss();
									// Closing by hand sends the timeout at once, so the load is
									// cancelled just as it would be after the full wait.
									getHandler().sendEmptyMessage(MSG_LOAD_TIMEOUT);
									progressDialog = null;
								}
							});
							progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
								@Override
								public void onDismiss(DialogInterface dialog) {
									getHandler().removeMessages(MSG_HIDE_PROGRESS);
									AdState.progressShowing = false;
								}
							});
							progressDialog.show();
							// A load still running 10 s after deepening, 30 s after the first
							// show, is cancelled.
							getHandler().sendEmptyMessageDelayed(MSG_LOAD_TIMEOUT, 10000);
						}
						break;
						case MSG_CLOSE_ALL: {
							hideAll();
						}
						break;
						case MSG_LOAD_TIMEOUT: {
							// Cancels the recorded channel's load for the recorded type and then
							// hides the dialog; currentChannel and currentAdType keep their values
							// here.
							AdChannelRouter.getChannel(currentChannel).cancel(currentAdType);
							getHandler().sendEmptyMessage(MSG_HIDE_PROGRESS);
						}
						break;
						case MSG_SHOW_TIP: {
							Toast.makeText(getActivity(), (String) msg.obj, Toast.LENGTH_SHORT).show();
						}
						break;
						default: {
						}
						break;
					}
					super.handleMessage(msg);
				}
			};
		}
		return handler;
	}
}
