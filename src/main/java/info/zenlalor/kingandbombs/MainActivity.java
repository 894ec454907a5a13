/*
 * Hosts the game's web pages in a Crosswalk view and links them to native features. Startup reads
 * the stored user ID and turns a deep link into a waiting or challenge page URL. It registers a
 * new user when no ID is stored, and starts a 10-second poll whose non-empty replies appear as
 * toasts. Page navigation works as a command channel: URLs under the game host start sharing,
 * invites, image upload, ads, vibration or purchases, and any other URL goes to an external
 * viewer. Back, leaving the app and new deep links cancel or replace waiting and challenge pages,
 * judged from the current URL. Star purchases are consumed and then reported to the server, and a
 * star still owned at startup goes the same way.
 */
package info.zenlalor.kingandbombs;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import info.zenlalor.kingandbombs.util.IabHelper;
import info.zenlalor.kingandbombs.util.IabResult;
import info.zenlalor.kingandbombs.util.Inventory;
import info.zenlalor.kingandbombs.util.Purchase;

import java.io.InputStream;
import java.util.Locale;

import net.app_c.cloud.sdk.AppCCloud;

import org.xwalk.core.XWalkNavigationHistory;
import org.xwalk.core.XWalkPreferences;
import org.xwalk.core.XWalkResourceClient;
import org.xwalk.core.XWalkView;

public class MainActivity extends Activity {
	private static final int IMAGE_CHOOSER_REQUEST_CODE = 1;
	private static final int INVITATION_REQUEST_CODE = 2;
	public XWalkView mXWalkView;//WebView
	/**
	 * Base of every endpoint this class loads or matches; the literal host prefix tested in
	 * shouldOverrideUrlLoading and the invitation link are separate strings and must stay
	 * consistent with it.
	 */
	public String ROOT = "http://game-host.example/king_and_bombs/backend";
	public String TAG = "MainActivity"; // ログ用TAG
	public InputStream in;// Galleryで画像選択用
	public Bitmap img;// PictureUtilでリサイズした画像を入れる
	public String userID;// ユーザーID,waitingID
	private AppCCloud appCCloud;
	public String vibe;
	private SharedPreferences prefs;// 自分のPreferences
	/**
	 * Page to open from a deep link, built from the query parameters of a VIEW intent; it stays
	 * null when no known parameter is present.
	 */
	public String waitingURL;
	/**
	 * Milliseconds between login-info polls, also used as the delay before the first one.
	 */
	private static final int DELAY = 10000;
	// リサイズする画像サイズ用
	private final int TARGET_WIDTH = 100;
	private final int TARGET_HEIGHT = 100;
	public String nowURL;
	// Handler
	Handler _handler = new Handler();

    // プロモーション広告
    private InterstitialAd interstitial;

	// アプリ内課金
    IabHelper mHelper;
    /**
     * Product ID of the consumable purchase; the billing URL branch passes the same value as a
     * literal.
     */
    static final String STAR = "star";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// SSP広告用
		appCCloud = new AppCCloud(this).start();
		// プロモーション広告
		interstitial = new InterstitialAd(this);
		interstitial.loadAd(new AdRequest.Builder().build());
		// Holds the user ID saved after registration; an empty string means the device has not
		// registered yet.
		prefs = getSharedPreferences("MYPREF", MODE_PRIVATE);
		userID = prefs.getString("userID", "");
		vibe = prefs.getString("vibe", "");

		Intent intent = getIntent();
		String action = intent.getAction();
		if (Intent.ACTION_VIEW.equals(action)) {
			Uri uri = intent.getData();
			if (uri != null) {
				String waitingID = uri.getQueryParameter("waitingID");
				String challenge_key = uri.getQueryParameter("challenge_key");
				String challenge_receive = uri.getQueryParameter("challenge_receive");
				String challenger = uri.getQueryParameter("challenger");
				// Only the first parameter present is used, in the order waitingID, challenge_key,
				// challenge_receive, and the last branch puts the challenger value in the URL. The
				// user ID is whatever is stored, so it is empty on a first launch.
				if (waitingID != null) {
					waitingURL = ROOT + "/waiting_friend.php?userID=" + userID
							+ "&waitingID=" + waitingID;
				} else if (challenge_key != null) {
					waitingURL = ROOT + "/challenge.php?userID=" + userID
							+ "&challenge_key=" + challenge_key;
				} else if (challenge_receive != null) {
					waitingURL = ROOT + "/challenge.php?userID=" + userID
							+ "&challenger=" + challenger;
				}
			}
		}

		// The billing helper is built only when this request returns, with the response body as
		// its public key, so mHelper stays null until then. A successful setup goes straight to an
		// inventory query.
		AsyncGet asyncGet_innapp = new AsyncGet(new AsyncCallback() {
			@Override
			public void onPreExecute() {
			}

			@Override
			public void onProgressUpdate(int percent) {
			}

			@Override
			public void onCancelled() {
			}

			@Override
			public void onPostExecute(String result) {
				 String base64EncodedPublicKey = result;
			 	mHelper = new IabHelper(MainActivity.this, base64EncodedPublicKey);
			 	mHelper.enableDebugLogging(true);
			 	mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			 		public void onIabSetupFinished(IabResult result) {
			 			if (!result.isSuccess()) {
			 			} else if (mHelper != null) {
			 				mHelper.queryInventoryAsync(mGotInventoryListener);
			 			}
			 		}
	                });
			}
		});
		String url_innapp = ROOT + "/function/innapp.php";
		asyncGet_innapp.execute(url_innapp);

		setContentView(R.layout.activity_main);
		mXWalkView = findViewById(R.id.xwalkWebView);
		mXWalkView.clearCache(true);
		XWalkPreferences.setValue(XWalkPreferences.REMOTE_DEBUGGING, true);

        mXWalkView.setResourceClient(new XWalkResourceClient(mXWalkView) {
			@Override
            public boolean shouldOverrideUrlLoading(XWalkView view, String url) {
                // Only URLs under the game host are treated as commands; anything else is stopped
                // and handed to an external viewer, and returning true keeps it out of this view.
                if (url.startsWith("http://game-host.example/king_and_bombs/")) {
					// 招待画面
                    if (url.equals(ROOT + "/aaa")) {
                        invite();
                        return true;
					} else if (url.equals(ROOT+"/bbb")) {
                        launchChooser();
                        return true;
                    } else if (url.startsWith(ROOT + "/ad.php")) {
                        // SSP広告
                        appCCloud.Ad.callCutin();
					} else if (url.equals(ROOT + "/billing")) {
                        // 10001 is the request code that comes back through onActivityResult,
                        // where the helper claims it.
                        mHelper.launchPurchaseFlow(MainActivity.this, "star", 10001,
                                mPurchaseFinishedListener, "");
                        return true;
					} else if (url.startsWith(ROOT + "/share")) {
                        // Everything after the share prefix is the challenge link to send; a URL
                        // ending in /share/abc gives abc. replaceFirst reads the prefix as a
                        // regular expression.
                        String challenge_url = url.replaceFirst(ROOT + "/share/", "");
						try {
							Intent intent = new Intent();
							intent.setAction(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_SUBJECT, "King and Bombs");
							intent.putExtra(
									Intent.EXTRA_TEXT,
                                    "Challenge me.\n" + challenge_url + "\n\n#King_and_Bombs\nhttps://play.google.com/store/apps/details?id=info.zenlalor.kingandbombs");
							startActivity(intent);
						} catch (Exception e) {
						}
                        return true;
					} else if (url.startsWith(ROOT + "/up_rank")) {
                        // As with share, the text after /up_rank/ is the title name put into the
                        // message.
                        String up_rank = url.replaceFirst(ROOT + "/up_rank/", "");
						try {
							Intent intent = new Intent();
							intent.setAction(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_SUBJECT, "Got the title [King and Bombs]");
							intent.putExtra(
									Intent.EXTRA_TEXT,
									"You got the title ["+ up_rank +"] on King and Bombs.\n\n#King_and_Bombs\nhttps://play.google.com/store/apps/details?id=info.zenlalor.kingandbombs");
							startActivity(intent);
						} catch (Exception e) {
						}
                        return true;
					} else if (url.startsWith(ROOT+"/vibe")) {
						// Consumed so the view does not navigate to it.
						return true;
					}
					else if (url.startsWith(ROOT + "/field.php")) {
						Vibrator vib = (Vibrator) getSystemService(VIBRATOR_SERVICE);
				        // No initial delay, then three 300 ms pulses separated by 100 ms pauses;
				        // -1 plays the pattern once without repeating.
				        long[] pattern = { 0, 300, 100, 300, 100, 300 };
				        vib.vibrate(pattern, -1);
					} else if (url.startsWith(ROOT + "/try_to_play")) {
						try {
							Intent intent = new Intent();
							intent.setAction(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_SUBJECT, "King and Bombs : VS WORLD");
							intent.putExtra(Intent.EXTRA_TEXT, "Try to play [King and Bombs]!!\n\n#King_and_Bombs\nhttps://play.google.com/store/apps/details?id=info.zenlalor.kingandbombs");
							startActivity(intent);
						} catch(Exception e) {}
						return true;
					} else {
						// Other game pages get the default handling.
						return super.shouldOverrideUrlLoading(view, url);
					}
                } else {
                    // 外部URL
                    view.stopLoading();
                    Intent viewIntent = new Intent(Intent.ACTION_VIEW,
                            Uri.parse(url));
                    try {
                        startActivity(viewIntent);
                    } catch (Exception e) {
                    }
                    return true;
                }
                return false;
            }
		});

		// With no stored ID the app registers first, sending the ISO 3166 three-letter country
		// code (e.g. JPN). It shows the top page only after the returned ID is saved, and a
		// deep-link target is not opened on this path.
		if (userID == null || userID.equals("")) {
			AsyncGet asyncGet = new AsyncGet(new AsyncCallback() {
				@Override
				public void onPreExecute() {
				}

				@Override
				public void onProgressUpdate(int percent) {
				}

				@Override
				public void onCancelled() {
				}

				@Override
				public void onPostExecute(String result) {
					SharedPreferences.Editor e = prefs.edit();
					userID = result;
					e.putString("userID", userID);
					e.apply();
					mXWalkView.load(ROOT + "/top.php?userID=" + userID, null);
				}
			});
			String locale = Locale.getDefault().getISO3Country();
			String url_reg = ROOT + "/reg.php?locale=" + locale;
			asyncGet.execute(url_reg);
		} else {
			if (waitingURL != null) {
				mXWalkView.load(waitingURL, null);
			} else {
				mXWalkView.load(ROOT + "/top.php?userID=" + userID, null);
			}
		}
		// ログイン情報を10秒ごとに取得して表示
		_handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				AsyncGet login_asyncGet = new AsyncGet(new AsyncCallback() {
					@Override
					public void onPreExecute() {
					}

					@Override
					public void onProgressUpdate(int percent) {
					}

					@Override
					public void onCancelled() {
					}

					@Override
					public void onPostExecute(String result) {
						// An empty or null reply means there is nothing to announce.
						if (result != null && !result.equals("")) {
							Toast.makeText(MainActivity.this, result, Toast.LENGTH_LONG)
									.show();
						}
					}
				});
				login_asyncGet.execute(ROOT + "/function/login_info.php");
				// Reposting itself keeps the poll running every DELAY ms; only the
				// removeCallbacksAndMessages(null) call in onDestroy stops it.
				_handler.postDelayed(this, DELAY);
			}
		}, DELAY);
	}

    // プロモーション広告表示
    public void displayInterstitial() {
        if (interstitial.isLoaded()) {
            interstitial.show();
        }
    }
	

	public void onStart() {
		super.onStart();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		if(mXWalkView != null) {
			// Pausing timers halts page scripts while the activity is hidden; onResume restarts
			// them.
			mXWalkView.pauseTimers();
			mXWalkView.onHide();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if(mXWalkView != null) {
			mXWalkView.resumeTimers();
			mXWalkView.onShow();
		}
		appCCloud.Ad.initCutin();
	}

	@Override
	public void finish() {
		super.finish();
		// Releases the SDK started in onCreate.
		appCCloud.finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(mXWalkView != null) {
			mXWalkView.clearCache(true);
			mXWalkView.onDestroy();
		}
		// Drops the pending login-info poll so it cannot fire after the view is destroyed.
		if (_handler != null)
			_handler.removeCallbacksAndMessages(null);
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Only the key-up of Back acts, but Back is reported as handled on both down and up, so
		// Back never closes the activity through the superclass.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
			// String.valueOf turns a null URL into the text null, so the prefix tests below just
			// fail instead of throwing.
			nowURL = String.valueOf(mXWalkView.getUrl());
			// During a match Back only shows a toast. On waiting or challenge pages it loads the
			// matching cancel endpoint, on top it does nothing, and elsewhere it steps one page
			// back in history when it can.
			if (nowURL.startsWith(ROOT + "/field.php")) {
				Toast.makeText(this, "Fight!!", Toast.LENGTH_SHORT).show();
			} else if (nowURL.startsWith(ROOT + "/waiting.php")) {
				mXWalkView.load(ROOT + "/cancel.php?userID=" + userID, null);
			} else if (nowURL.startsWith(ROOT + "/waiting_friend.php")) {
				mXWalkView.load(ROOT + "/cancel_friend.php?userID=" + userID, null);
			} else if (nowURL.startsWith(ROOT + "/challenge.php")) {
				mXWalkView.load(ROOT + "/cancel_challenge.php?userID=" + userID, null);
			} else if (nowURL.startsWith(ROOT + "/top.php")){
				// nop
			} else if (this.mXWalkView.getNavigationHistory().canGoBack()) {
				this.mXWalkView.getNavigationHistory().navigate(XWalkNavigationHistory.Direction.BACKWARD, 1);
			}
		}
		return event.getKeyCode() == KeyEvent.KEYCODE_BACK || super.dispatchKeyEvent(event);
	}

	@Override
	public void onUserLeaveHint() {
		// Leaving the app while waiting or challenging cancels that state on the server, using the
		// same endpoints as Back; other pages are left alone.
		nowURL = String.valueOf(mXWalkView.getUrl());
		if (nowURL.startsWith(ROOT + "/waiting.php")) {
			mXWalkView.load(ROOT + "/cancel.php?userID=" + userID, null);
		} else if (nowURL.startsWith(ROOT + "/waiting_friend.php")) {
			mXWalkView.load(ROOT + "/cancel_friend.php?userID=" + userID, null);
		} else if (nowURL.startsWith(ROOT + "/challenge.php")) {
			mXWalkView.load(ROOT + "/cancel_challenge.php?userID=" + userID, null);
		}
	}

	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		String now_url = String.valueOf(mXWalkView.getUrl());
		// A deep link is ignored while a match, a wait or a challenge is on screen, so it cannot
		// replace it.
		if (now_url.startsWith(ROOT + "/field.php") || now_url.startsWith(ROOT + "/waiting.php") || now_url.startsWith(ROOT + "/waiting_friend.php") || now_url.startsWith(ROOT + "/challenge.php")) {
			// nop
		} else {
			String action = intent.getAction();
			if (Intent.ACTION_VIEW.equals(action)) {
				// Reset so a link without any recognised parameter loads nothing instead of
				// reopening the previous target.
				waitingURL = null;
				Uri uri = intent.getData();
				if (uri != null) {
					String waitingID = uri.getQueryParameter("waitingID");
					String challenge_key = uri.getQueryParameter("challenge_key");
					String challenge_receive = uri.getQueryParameter("challenge_receive");
					String challenger = uri.getQueryParameter("challenger");
					if (waitingID != null) {
						waitingURL = ROOT + "/waiting_friend.php?userID=" + userID + "&waitingID=" + waitingID;
					} else if (challenge_key != null) {
						waitingURL = ROOT + "/challenge.php?userID=" + userID + "&challenge_key=" + challenge_key;
					} else if (challenge_receive != null) {
						waitingURL = ROOT + "/challenge.php?userID=" + userID + "&challenger=" + challenger;
					}
				}
				if (waitingURL != null)
					mXWalkView.load(waitingURL, null);
			}
		}
	}

	// 友達を招待
    @SuppressWarnings("deprecation")
	public void invite() {
		try {
			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_SUBJECT, "King and Bombs");
			intent.putExtra(
					Intent.EXTRA_TEXT,
                    "Let's play King and Bombs.\nhttp://game-host.example/king_and_bombs/invitation.php?waitingID="
                            + userID
                            + "\n\nIf not installed, install from googleplay.\nhttps://play.google.com/store/apps/details?id=info.zenlalor.kingandbombs");
			// Started for a result so that returning from the share sheet opens the friend-waiting
			// page in onActivityResult, whatever the result code.
			startActivityForResult(intent, INVITATION_REQUEST_CODE);
		} catch (Exception e) {
		}
	}

	// ギャラリーから画像を選択
	private void launchChooser() {
		Intent intent = new Intent();
		intent.setType("image/*");
		intent.setAction(Intent.ACTION_GET_CONTENT);
		// The chosen image comes back in onActivityResult under IMAGE_CHOOSER_REQUEST_CODE.
		startActivityForResult(intent, IMAGE_CHOOSER_REQUEST_CODE);
	}

	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == IMAGE_CHOOSER_REQUEST_CODE && resultCode
				== Activity.RESULT_OK) {
			try {
				in = getContentResolver().openInputStream(data.getData());
				// Decode, center-crop to 100x100, then upload; the completion callback reloads the
				// page so it shows the new image. Any exception on the way, such as a null intent,
				// ends in the empty catch.
				img = BitmapFactory.decodeStream(in);
				img = PictureUtil.resize(img, TARGET_WIDTH, TARGET_HEIGHT);
				in.close();
				UploadAsyncTask task = new UploadAsyncTask(new AsyncCallback() {
					@Override
					public void onPreExecute() {
					}
	
					@Override
					public void onProgressUpdate(int percent) {
					}
	
					@Override
					public void onCancelled() {
					}
	
					@Override
					public void onPostExecute(String result) {
						// フォームの画像を変更
						mXWalkView.reload(1);
					}
				}, this);
				task.execute(img);
			} catch (Exception exception) {
			}
		} else if (requestCode == INVITATION_REQUEST_CODE) {
			// Reached for any result code of the invitation share, so cancelling the share also
			// lands on this page.
			mXWalkView.load(ROOT + "/waiting_friend.php?userID=" + userID, null);
		} else if (mHelper != null && !mHelper.handleActivityResult(requestCode, resultCode, data)) {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

    // アプリ内課金
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        // A successful purchase is consumed at once; a failure or a helper that is already gone
        // ends here without crediting anything.
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            if (mHelper == null)
                return;
            if (result.isFailure()) {
                return;
            }
            mHelper.consumeAsync(purchase, mConsumeFinishedListener);
        }
    };

    boolean verifyDeveloperPayload(Purchase p) {
        p.getDeveloperPayload();

        return true;
    }

    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        // Once the item is consumed, billing.php is asked to credit the user. A success reply
        // reloads the page to show it, except while a match page is open.
        public void onConsumeFinished(Purchase purchase, IabResult result) {
            if (result.isSuccess()) {
                AsyncGet asyncGet_billing = new AsyncGet(new AsyncCallback() {
                    @Override
                    public void onPreExecute() {
                    }

                    @Override
                    public void onProgressUpdate(int percent) {
                    }

                    @Override
                    public void onCancelled() {
                    }

                    @Override
                    public void onPostExecute(String result) {
                        if (result.equals("success")){
                            String now_url = mXWalkView.getUrl();
                            if ( !now_url.startsWith( ROOT + "/field.php" ) ){
                                mXWalkView.reload(1);
                            }
                        }
                    }
                });
                String url_billing = ROOT + "/billing.php?userID=" + userID;
                asyncGet_billing.execute(url_billing);
            }
        }
    };

    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(IabResult result,
                                             Inventory inventory) {
            if (mHelper == null)
                return;
            if (result.isFailure()) {
                return;
            }
            // A star still owned at startup was bought but not consumed, so it is consumed here
            // and credited through the same consume listener.
            Purchase starPurchase = inventory.getPurchase(STAR);
            if (starPurchase != null && verifyDeveloperPayload(starPurchase)) {
                mHelper.consumeAsync(inventory.getPurchase(STAR), mConsumeFinishedListener);
            }
        }
    };
}
