/*
 * Builds the "My TV" account screen: a login header above a list of menu rows that depend on
 * configuration flags and on the smart services held by ItvContext. initViews binds the views and
 * fills the shared items list, which ConfigAdapter renders; each row view carries its MenuItem as
 * a tag, and the list click handler dispatches on the item's type. Rows that need a signed-in user
 * open a login choice dialog whose ItemLoginCallback replays the row's action. Password-guarded
 * actions pass through showPasswordVerify, which records pendingAction, and onPasswordVerified,
 * which reads it back.
 */
package cn.drarito.mobile.tv.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import app.config.AppConfig;
import app.dialog.ConfirmDialog;
import app.dialog.LoginDialog;
import app.launcher.data.AppPreferences;
import app.launcher.data.DialogFactory;
import app.launcher.data.TextUtils2;
import app.launcher.data.UpdateManager2;

import cn.drarito.framework.vedio.api.v3.ItvContext;
import cn.drarito.framework.vedio.api.v3.bean.SmartService;
import cn.drarito.framework.vedio.api.v3.request.IRequest;
import cn.drarito.framework.vedio.api.v3.request.aaa.ChangePasswordRequest;
import cn.drarito.mobile.tv.R;
import cn.drarito.mobile.tv.activity.FavoriteActivity;
import cn.drarito.mobile.tv.activity.MyProfileActivity;
import cn.drarito.mobile.tv.activity.SplashActivity;
import cn.drarito.mobile.tv.activity.ViewHistoryActivity;
import cn.drarito.mobile.tv.activity.WebFrameActivity;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.List;

public class MyTvFragment extends Fragment {

		/**
		 * Codes for the action to run once the stored password is confirmed; showPasswordVerify
		 * stores one in pendingAction and onPasswordVerified switches on it. A pendingAction of
		 * zero matches none of them, so nothing runs.
		 */
		public static final int PENDING_CHANGE_PASSWORD = 1;
		public static final int PENDING_ENABLE_PARENTAL = 2;
		public static final int PENDING_DISABLE_PARENTAL = 3;

		/**
		 * One row of the list. TYPE_ACTIVITY rows launch intent, TYPE_TOGGLE rows are told apart
		 * by titleRes in the click handler, and TYPE_SERVICE rows use title, imageUrl, serviceUrl
		 * and requiresLogin instead of resource ids.
		 */
		public class MenuItem {

			public static final int TYPE_ACTIVITY = 1;
			public static final int TYPE_TOGGLE = 2;
			public static final int TYPE_SERVICE = 3;

			public int type;
			public int titleRes;
			public int iconRes;
			public Intent intent;
			public String imageUrl;
			public String serviceUrl;
			public String title;
			public List<String> tags;
			/**
			 * Parsed from the service's login flag in buildMenuItems; only TYPE_SERVICE rows set
			 * it.
			 */
			public boolean requiresLogin;
		}

		/**
		 * Shared between buildMenuItems, which clears and refills it, and ConfigAdapter, which
		 * reads it directly, so the adapter must be notified after every change.
		 */
		public List<MenuItem> items = new ArrayList<MenuItem>();
		public ListView configList;
		/**
		 * Set to the host activity in initViews; openSettings and ConfigAdapter cast it to
		 * Activity.
		 */
		public Context context;

		public ConfigAdapter adapter;
		public LoginDialog loginDialog;

		public FrameLayout loginGroup;
		public FrameLayout registerGroup;

		public ImageView profileImage;
		public LinearLayout loginNameGroup;
		public TextView loginNameText;
		public TextView logoView;
		public ImageView portraitImage;

		/**
		 * Counts taps on the logo within a five-second window; values 5 and 6 switch several rows
		 * to alternate actions in the item click handler.
		 */
		public int clickCount = 0;
		/**
		 * Last code passed to showPasswordVerify, read back once the password is confirmed.
		 */
		public int pendingAction = 0;

		@Override
		public void onResume() {
			// Runs before super so the header and rows match the current login state each time the
			// fragment resumes; it relies on initViews having bound the views in onCreateView.
			refreshLoginState();
			super.onResume();
		}

		/**
		 * Login callback bound to one MenuItem: after a successful login from that row it
		 * refreshes the screen, then replays the row's action so the user lands where they tapped.
		 */
		public class ItemLoginCallback implements LoginDialog.LoginCallback {
			@Override
			public void onSuccess() {
				refreshLoginState();
				// Activity rows open here without the login check, since the user has just signed
				// in.
				if (item.type == MenuItem.TYPE_ACTIVITY) {

					startActivity(item.intent);

					getActivity().overridePendingTransition(
							R.anim.sliding_left_in, R.anim.sliding_left_out);

				} else if (item.type == MenuItem.TYPE_TOGGLE) {

					// 修改密码的逻辑
					if (item.titleRes == R.string.mytv_change_password) {

						showPasswordVerify(MyTvFragment.PENDING_CHANGE_PASSWORD);
						// 儿童锁设置逻辑
					} else if (item.titleRes == R.string.mytv_parental_txt) {
						// The current preference picks the direction: an enabled lock asks to
						// disable it, otherwise to enable it.
						if (AppPreferences.getInstance(getActivity())
								.isParentalEnabled())
							showPasswordVerify(PENDING_DISABLE_PARENTAL);
						else
							showPasswordVerify(PENDING_ENABLE_PARENTAL);
					}
				}
			}

			@Override
			public void failure(Throwable e) {

				// Cancelling the failure dialog reopens the login choice dialog with a fresh
				// callback for the same item, so the user can retry until they confirm the failure
				// dialog instead.
				DialogFactory.showLoginFailure(getActivity(), e.getMessage(),
						new DialogFactory.ConfirmListener() {
							@Override
							public void onConfirm(ConfirmDialog dialog) {
							}

							@Override
							public void onCancel(ConfirmDialog dialog) {
								LoginDialog choiceDialog = DialogFactory
										.createChoiceDialog(getActivity(),
												new ItemLoginCallback(item),
												false);
								choiceDialog.show();
							}
						});
			}

			public MenuItem item = null;

			public ItemLoginCallback(MenuItem item) {
				this.item = item;
			}
		}

		/**
		 * Shared by the login, register and profile views; the view id selects the action, and
		 * register opens the web frame with action 0.
		 */
		public View.OnClickListener loginClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (v.getId() == R.id.myitv_login_group_login) {
					showLoginDialog();
				} else if (v.getId() == R.id.myitv_login_group_register) {
					Intent intent = new Intent(getActivity(),
							WebFrameActivity.class);
					intent.putExtra("action", 0);
					getActivity().startActivity(intent);
				} else if (v.getId() == R.id.myitv_login_myprofile_img) {
					Intent intent = new Intent(getActivity(),
							MyProfileActivity.class);
					startActivity(intent);
				}
			}
		};

		// 检查升级
		public void openSettings() {

			// Asks UpdateManager2 to check from the settings trigger; if the user confirms an
			// immediate update, the host activity is finished. Any exception thrown while setting
			// up the check is printed and the screen stays as it was.
			try {
				UpdateManager2 update = new UpdateManager2(MyTvFragment.this.context);

				update.checkUpdate(UpdateManager2.UpdateTrigger.SETTING,
						new UpdateManager2.UpdateListener() {

							@Override
							public void onUpdateConfirmed(boolean immediate) {
								if (immediate) {

									((Activity) MyTvFragment.this.context)
											.finish();
								}
							}

							@Override
							public void onUpdateDismissed() {

							}

						});
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		/**
		 * Rebuilds the rows in a fixed order: history, favorites, then language, parental lock and
		 * change password when their flags allow, one row per smart service, and about last. It
		 * ends by notifying the adapter, so the adapter must exist before the first call.
		 */
		public void buildMenuItems() {
			items.clear();

			new MenuItem();
			MenuItem menuItem = new MenuItem();
			menuItem.type = MenuItem.TYPE_ACTIVITY;
			menuItem.titleRes = R.string.title_viewhistory;
			menuItem.iconRes = R.drawable.mytv_viewhistory;
			menuItem.intent = new Intent(context,
					ViewHistoryActivity.class);
			items.add(menuItem);

			// 收藏
			menuItem = new MenuItem();
			menuItem.type = MenuItem.TYPE_ACTIVITY;
			menuItem.titleRes = R.string.mytv_myfav;
			menuItem.iconRes = R.drawable.mytv_fav;
			menuItem.intent = new Intent(context, FavoriteActivity.class);
			items.add(menuItem);

			// Changing dialog language of the APP
			if (AppConfig.languageChoiceEnabled) {
				menuItem = new MenuItem();
				menuItem.type = MenuItem.TYPE_TOGGLE;
				menuItem.titleRes = R.string.language;
				menuItem.iconRes = R.drawable.mytv_language;

				items.add(menuItem);
			}

			// ////////////////////////儿童锁
			if (AppConfig.parentalControlEnabled) {
				menuItem = new MenuItem();
				menuItem.type = MenuItem.TYPE_TOGGLE;
				menuItem.titleRes = R.string.mytv_parental_txt;
				menuItem.iconRes = R.drawable.mytv_parental;
				items.add(menuItem);
			}

			// ////////////////////////修改密码
			if (AppConfig.changePasswordEnabled && ItvContext.getParmInt(
					"cn.drarito.api.config.parm.DISPLAY_CHANGE_PASSWORD", 1) == 1) {
				menuItem = new MenuItem();
				menuItem.type = MenuItem.TYPE_TOGGLE;
				menuItem.titleRes = R.string.mytv_change_password;
				menuItem.iconRes = R.drawable.mytv_password;
				items.add(menuItem);
			}

			// 智能服务
			if (ItvContext.smartServices.size() > 0) {
				for (int i = 0; i < ItvContext.smartServices.size(); i++) {
					menuItem = new MenuItem();
					SmartService ss = ItvContext.smartServices.get(i);
					menuItem.type = MenuItem.TYPE_SERVICE;
					menuItem.title = ss.getServiceName();
					menuItem.imageUrl = ss.getImageUrl();
					menuItem.serviceUrl = ss.getServiceUrl();
					try {
						// A flag of "1" gives true and "0" gives false; a non-numeric or null flag
						// makes parsing throw, and the row is then treated as not needing login.
						boolean nNeedLogin = (Integer.parseInt(ss.getIsLogin()) == 1);
						menuItem.requiresLogin = nNeedLogin;
					} catch (Exception e) {
						menuItem.requiresLogin = false;
					}
					items.add(menuItem);
				}
			}

			// about
			if (AppConfig.aboutShown
					&& !TextUtils2
							.isBlank(ItvContext.getSelfDomain())) {
				MenuItem about = new MenuItem();
				about.type = MenuItem.TYPE_ACTIVITY;
				about.titleRes = R.string.title_about;
				about.iconRes = R.drawable.mytv_about;
				about.intent = new Intent(context, WebFrameActivity.class);
				about.intent.putExtra("action", 5);
				items.add(about);
			}
			adapter.notifyDataSetChanged();
		}

		public void initViews(View v) {
			// The host activity becomes the fragment's context for every later intent, preference
			// and dialog call.
			context = getActivity();
			logoView = ((TextView) v.findViewById(R.id.mytv_logo));
			logoView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The first tap starts a five-second timer that resets the counter, so a count
					// of 5 means five taps landed within five seconds of the first; later taps do
					// not restart the timer.
					if (clickCount == 0) {
						new Handler().postDelayed(new Runnable() {
							public void run() {
								// 五秒之后把状态全部改回来
								clickCount = 0;
							}
						}, 5000);
					}
					clickCount++;
				}
			});
			configList = (ListView) v.findViewById(R.id.config_list);
			// The adapter must exist before refreshLoginState and buildMenuItems below, both of
			// which notify it.
			adapter = new ConfigAdapter(context);
			configList.setAdapter(adapter);
			configList
					.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent,
								View view, int position, long id) {
							// The item comes from the row's tag set in ConfigAdapter.getView, not
							// from the position.
							final MenuItem item = (MenuItem) view.getTag();
							if (item.type == MenuItem.TYPE_ACTIVITY) {
								// With five taps, any activity row sets login_center_onoff and
								// isfirstlogin to true and restarts from SplashActivity; with six
								// it sets login_center_onoff to false and restarts. Any other
								// count, including seven or more, falls through to normal
								// navigation.
								if (clickCount == 5) {
									// 切换环境
									AppPreferences.getInstance(getActivity())
											.putBoolean(
													"login_center_onoff",
													true);
									AppPreferences.getInstance(getActivity())
											.putBoolean(
													"isfirstlogin",
													true);
									Intent intent = new Intent(getActivity(),
											SplashActivity.class);
									startActivity(intent);
									getActivity().finish();
								} else if (clickCount == 6) {
									AppPreferences.getInstance(getActivity())
											.putBoolean(
													"login_center_onoff",
													false);
									Intent intent = new Intent(getActivity(),
											SplashActivity.class);
									startActivity(intent);
									getActivity().finish();
								} else {
									// A row opens directly only if it has an intent and the user
									// is logged in, or it is the about row; otherwise the login
									// choice dialog opens and ItemLoginCallback replays the row
									// after login.
									if (item.intent != null
											&& (ItvContext.isLogin()
													|| item.titleRes == R.string.title_about)) {

										startActivity(item.intent);

										getActivity()
												.overridePendingTransition(
														R.anim.sliding_left_in,
														R.anim.sliding_left_out);

									} else {
										// 弹出对话框
										LoginDialog choiceDialog = DialogFactory
												.createChoiceDialog(
														getActivity(),
														new ItemLoginCallback(
																item),
														false);
										choiceDialog.show();
									}
								}
							} else if (item.type == MenuItem.TYPE_TOGGLE) {

								if (item.titleRes == R.string.updade) {
									openSettings();

								} else if (item.titleRes == R.string.mytv_parental_txt) {
									if (clickCount == 5) {
										// With five taps this row flips playerStatsShown and stores
										// it under "TEST_DISPLAY" instead of touching the parental
										// lock.
										AppConfig.playerStatsShown = !AppConfig.playerStatsShown;
										AppPreferences.getInstance(context)
												.putBoolean(
														"TEST_DISPLAY",
														AppConfig.playerStatsShown);
										return;
									}

									// Logged-out users sign in first; ItemLoginCallback.onSuccess
									// then chooses the parental direction.
									if (!ItvContext.isLogin()) {
										LoginDialog choiceDialog = DialogFactory
												.createChoiceDialog(
														getActivity(),
														new ItemLoginCallback(
																item),
														false);
										choiceDialog.show();
									} else {
										if (AppPreferences
												.getInstance(context)
												.isParentalEnabled())
											showPasswordVerify(PENDING_DISABLE_PARENTAL);
										else
											showPasswordVerify(PENDING_ENABLE_PARENTAL);
									}
								} else if (item.titleRes == R.string.mytv_change_password) {

									// Five taps turn the change-password and language rows into a
									// shortcut to the server dialog; six taps leave them behaving
									// normally.
									if (clickCount == 5) {
										DialogFactory.showServerDialog(
												getActivity()).show();
										return;
									}

									if (!ItvContext.isLogin()) {
										LoginDialog choiceDialog = DialogFactory
												.createChoiceDialog(
														getActivity(),
														new ItemLoginCallback(
																item),
														false);
										choiceDialog.show();
									} else {
										showPasswordVerify(PENDING_CHANGE_PASSWORD);
									}
								} else if (item.titleRes == R.string.language) {

									if (clickCount == 5) {
										DialogFactory.showServerDialog(
												getActivity()).show();
										return;
									}

									DialogFactory
											.showLanguageDialog(getActivity())
											.show();
								}
							} else if (item.type == MenuItem.TYPE_SERVICE) {
								// 点击后链接到相应的地址
								if (!ItvContext.isLogin()
										&& item.requiresLogin == true) {
									// Services flagged as needing login open the plain login
									// dialog, which only refreshes the screen on success, so the
									// user must tap the service again afterwards.
									showLoginDialog();
								} else {
									// The web frame receives action 8, with the service URL and
									// name in a bundle.
									Intent mIntent = new Intent(context,
											WebFrameActivity.class);
									mIntent.putExtra("action", 8);
									Bundle mBundle = new Bundle();
									mBundle.putString("ServiceUrl",
											item.serviceUrl);
									mBundle.putString("ServiceName", item.title);
									mIntent.putExtras(mBundle);
									context.startActivity(mIntent);
								}
							}
						}
					});

			loginGroup = (FrameLayout) v
					.findViewById(R.id.myitv_login_group_login);

			registerGroup = (FrameLayout) v
					.findViewById(R.id.myitv_login_group_register);

			loginNameText = (TextView) v
					.findViewById(R.id.myitv_login_name_txt);

			profileImage = (ImageView) v
					.findViewById(R.id.myitv_login_myprofile_img);

			loginNameGroup = (LinearLayout) v
					.findViewById(R.id.myitv_login_name_group);

			portraitImage = (ImageView) v
					.findViewById(R.id.myitv_login_group_portrait);

			loginGroup.setOnClickListener(loginClickListener);
			registerGroup.setOnClickListener(loginClickListener);
			profileImage.setOnClickListener(loginClickListener);

			refreshLoginState();
			buildMenuItems();
		}

		/**
		 * Rebuilds the rows, then sets the header. Logged in: login and register hidden, name
		 * group shown with the stored user id and portrait 1. Logged out: login and register shown
		 * with portrait 3, unless the register domain is blank, in which case register is hidden
		 * and portrait 2 is used.
		 */
		public void refreshLoginState() {
			buildMenuItems();

			if (ItvContext.isLogin()) {
				loginGroup.setVisibility(View.GONE);
				registerGroup.setVisibility(View.GONE);
				loginNameGroup.setVisibility(View.VISIBLE);

				portraitImage
						.setBackgroundResource(R.drawable.login_portrait_1);
				loginNameText.setText(ItvContext
						.getParm("cn.drarito.api.config.auth.USER_ID"));
			} else {

				loginGroup.setVisibility(View.VISIBLE);
				registerGroup.setVisibility(View.VISIBLE);
				loginNameGroup.setVisibility(View.GONE);

				portraitImage
						.setBackgroundResource(R.drawable.login_portrait_3);

				if (TextUtils2.isBlank(ItvContext
						.getRegisterDomain())) {
					registerGroup.setVisibility(View.GONE);
					portraitImage
							.setBackgroundResource(R.drawable.login_portrait_2);
				}
			}

		}

		/**
		 * Opens the login choice dialog with no row to replay and keeps it in loginDialog; success
		 * only refreshes the screen, and cancelling the failure dialog calls this method again for
		 * another attempt.
		 */
		private void showLoginDialog() {
			loginDialog = DialogFactory.createChoiceDialog(getActivity(),
					new LoginDialog.LoginCallback() {
						@Override
						public void onSuccess() {
							refreshLoginState();
						}

						@Override
						public void failure(Throwable e) {
							DialogFactory
									.showLoginFailure(
											getActivity(),
											e.getMessage(),
											new DialogFactory.ConfirmListener() {
												@Override
												public void onConfirm(
														ConfirmDialog dialog) {
												}

												@Override
												public void onCancel(
														ConfirmDialog dialog) {
													showLoginDialog();
												}
											});
						}
					}, false);
			loginDialog.show();
		}

		/**
		 * Records the action first so onPasswordVerified can run it after the dialog confirms. The
		 * dialog shows only the old-password field, and back and outside cancellation are both
		 * turned off, so it closes only through its buttons.
		 */
		private void showPasswordVerify(final int pending) {
			pendingAction = pending;

			final ConfirmDialog dialog = DialogFactory.createConfirmDialog(
					getActivity(), new ConfirmDialog.ButtonListener() {
						@Override
						public void onConfirm(ConfirmDialog dialog) {
							String oldPass = dialog.getOldPassword();
							String confirmed = ItvContext
									.getParm("cn.drarito.api.config.auth.USER_PWD");
							// A blank entry shows a toast and keeps the dialog open; a mismatch
							// with the stored USER_PWD parameter does the same, and only a match
							// closes it and runs the pending action.
							if (TextUtils2.isBlank(oldPass)) {
								Toast.makeText(getActivity(),
										getString(R.string.password_not_null),
										Toast.LENGTH_LONG).show();
								return;
							}
							if (confirmed.equals(oldPass)) {
								dialog.cancel();
								onPasswordVerified();
							} else {
								Toast.makeText(getActivity(),
										getString(R.string.parental_check_fail),
										Toast.LENGTH_LONG).show();
							}
						}

						@Override
						public void onCancel(ConfirmDialog dialog) {
							dialog.cancel();
						}
					});
			dialog.showOldPasswordOnly();
			dialog.setBackCancelable(false);
			dialog.setCancelable(false);
			dialog.setTitleText(getString(R.string.verify_password_title));
			dialog.show();
		}

		private void onPasswordVerified() {
			switch (pendingAction) {
			case PENDING_CHANGE_PASSWORD:
				showChangePasswordDialog();
				break;
			case PENDING_ENABLE_PARENTAL:
				AppPreferences.getInstance(context).setParentalEnabled(true);
				// The parental row's switch icon is read from preferences at bind time, so the
				// list is redrawn to show the new state.
				adapter.notifyDataSetChanged();
				break;
			case PENDING_DISABLE_PARENTAL:
				AppPreferences.getInstance(context).setParentalEnabled(false);
				adapter.notifyDataSetChanged();
				break;
			}
		}

		/**
		 * The dialog shows both password fields and requires them to be non-blank, equal and at
		 * least six ASCII letters or digits before it closes and starts the request.
		 */
		private void showChangePasswordDialog() {
			final ConfirmDialog dialog2 = DialogFactory.createConfirmDialog(
					getActivity(), new ConfirmDialog.ButtonListener() {
						@Override
						public void onConfirm(ConfirmDialog dialog) {

							String password = dialog.getOldPassword();
							String newPassword = dialog.getNewPassword();
							if (!TextUtils2.isBlank(password)
									&& !TextUtils2.isBlank(newPassword)) {
								if (password.equals(newPassword)) {
									// For example "abc123" passes, "abc12" is too short and
									// "abc-123" fails on the hyphen; each failure leaves the
									// dialog open with a toast.
									if (!password
											.matches("[0-9A-Za-z]{6,}")) {
										Toast.makeText(
												getActivity(),
												getString(R.string.new_password_error),
												Toast.LENGTH_LONG).show();
									} else {
										dialog.cancel();
										startPasswordChange(password);
									}
								} else {
									Toast.makeText(
											getActivity(),
											getString(R.string.inconsistent_password),
											Toast.LENGTH_LONG).show();
								}
							} else {
								Toast.makeText(getActivity(),
										getString(R.string.password_not_null),
										Toast.LENGTH_LONG).show();
							}
						}

						@Override
						public void onCancel(ConfirmDialog dialog) {
							dialog.cancel();
						}
					});
			dialog2.showPasswordFields();
			dialog2.setBackCancelable(false);
			dialog2.setCancelable(false);
			dialog2.setTitleText(getString(R.string.change_password_title));
			dialog2.show();
		}

		/**
		 * Sends the stored current password with the new one. Reaching success does not mean the
		 * change was accepted: an error code of 0 updates the stored password, anything else shows
		 * the same failure toast as a transport failure.
		 */
		private void startPasswordChange(String newPassword) {
			String oldPwd = ItvContext
					.getParm("cn.drarito.api.config.auth.USER_PWD");
			ChangePasswordRequest request = new ChangePasswordRequest(getActivity(),
					oldPwd, newPassword);
			request.request(new IRequest.RequestCallback() {
				@Override
				public void failure(IRequest request, Throwable e) {
					Toast.makeText(MyTvFragment.this.context,
							MyTvFragment.this.context.getString(R.string.change_password_failed),
							Toast.LENGTH_LONG).show();
				}

				@Override
				public void success(IRequest r) {
					ChangePasswordRequest request = (ChangePasswordRequest) r;
					int code = request.getErrorCode();
					if (code == 0) {
						ItvContext.setParm("cn.drarito.api.config.auth.USER_PWD",
								request.getNewPassword());
						// The remembered password in preferences is replaced only if one is
						// already stored, so a user who never saved it still has none saved.
						if (!TextUtils2
								.isBlank(AppPreferences.getInstance(
										MyTvFragment.this.context)
										.getString("pass_word", ""))) {
							AppPreferences.getInstance(
									MyTvFragment.this.context).putString(
									"pass_word",
									request.getNewPassword());
						}
						Toast.makeText(MyTvFragment.this.context,
								MyTvFragment.this.context.getString(R.string.change_password_success),
								Toast.LENGTH_LONG).show();
					} else {
						Toast.makeText(MyTvFragment.this.context,
								MyTvFragment.this.context.getString(R.string.change_password_failed),
								Toast.LENGTH_LONG).show();
					}
				}
			});
		}

		/**
		 * A null view is ignored and a blank URL leaves the view's current image; otherwise Glide
		 * loads the trimmed URL.
		 */
		private void loadImage(Context context, ImageView view, String url) {
			if (view == null)
				return;
			if (!TextUtils2.isBlank(url)) {
				Glide.with(context).load(url.trim()).into(view);
			}
		}

		/**
		 * Renders items straight from the fragment's list. Each call inflates a new config_item
		 * row and sets its tag to the MenuItem on both branches, since the click handler depends
		 * on that tag.
		 */
		public class ConfigAdapter extends BaseAdapter {

			@Override
			public int getCount() {
				return items.size();
			}

			@Override
			public MenuItem getItem(int position) {
				return items.get(position);
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {

				MenuItem mItem = getItem(position);
				View view = inflater.inflate(R.layout.config_item, null);
				TextView titleText = (TextView) view
						.findViewById(R.id.config_item_title);
				ImageView imageView = (ImageView) view
						.findViewById(R.id.config_item_img);
				view.findViewById(R.id.config_item_line);
				View itemBackground = view
						.findViewById(R.id.config_item_background);
				// 设置选择器背景图
				itemBackground
						.setBackgroundResource(R.drawable.config_bg_all_selector);
				// Non-service rows use resource ids for title and icon; a literal title, if set,
				// goes into the data field beside them.
				if (mItem.type != MenuItem.TYPE_SERVICE) {
					if (mItem.title != null) {
						TextView configItemData = (TextView) view
								.findViewById(R.id.config_item_data);
						configItemData.setText(mItem.title);
					}
					// Only the parental row shows a switch, drawn on or off from the current
					// preference.
					if (mItem.titleRes == R.string.mytv_parental_txt) {
						ImageView configItemIcon = (ImageView) view
								.findViewById(R.id.config_item_icon);

						if (AppPreferences.getInstance(context)
								.isParentalEnabled())
							configItemIcon
									.setImageDrawable(getResources()
											.getDrawable(R.drawable.switch_on));
						else
							configItemIcon
									.setImageDrawable(getResources()
											.getDrawable(R.drawable.switch_off));
					}

					imageView.setImageDrawable(((Activity) MyTvFragment.this.context).getResources()
							.getDrawable(mItem.iconRes));
					titleText.setText(mItem.titleRes);
					view.setTag(mItem);

				} else {
					// Service rows load their icon from the network URL and show the
					// server-provided name.
					loadImage(MyTvFragment.this.context, imageView, mItem.imageUrl);
					titleText.setText(mItem.title);
					view.setTag(mItem);
				}

				return view;
			}

			public LayoutInflater inflater;
			public Context context;

			/**
			 * The inflater comes from the given context; the fragment passes its host activity.
			 */
			public ConfigAdapter(Context context) {
				super();
				this.context = context;
				this.inflater = LayoutInflater.from(context);
			}
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			// Inflated without attaching; initViews then binds the views and fills the list before
			// the view is returned.
			View view = inflater.inflate(R.layout.myitv_layout, container, false);
			this.initViews(view);
			return view;
		}
	
}
