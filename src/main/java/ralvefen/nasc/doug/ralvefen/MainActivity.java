/*
 * Runs a sound player with three screens: a menu, a set of tone buttons with a torch toggle, and a
 * loading screen shown between them. The screen field records which one is up. StartupTask reads
 * it when created, shows the loading screen for two seconds, then opens the sound screen from the
 * menu or, on the way back, shows the interstitial once or rebuilds the menu. Banner and
 * interstitial ads are created in showMenu only after GdprConsent has a stored yes, and the banner
 * view is moved into each new sound layout. One MediaPlayer at a time loops an .ogg asset, and
 * stopSound and turnTorchOff also run on Back and in onDestroy.
 */
package ralvefen.nasc.doug.ralvefen;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
import android.hardware.camera2.CameraManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;

import setget.ratrep.R;

public class MainActivity extends Activity {

    boolean reloading = false;

    AdView adView;
    AdRequest.Builder adRequest;
    GdprConsent gdprConsent;

    long lastClickTime = 0;
	Button currentButton;

	boolean adLoaded = false;
	/**
	 * 1 is the menu, 2 the sound screen and 3 the loading screen; onBackPressed and StartupTask
	 * branch on it.
	 */
	public int screen = 1;
	InterstitialAd interstitialAd = null;
	/**
	 * Cleared the first time the interstitial branch runs, so that branch is taken at most once
	 * per activity instance.
	 */
	boolean showAdOnStart = true;


	Handler handler = new Handler();
	public boolean playing = false;
	String currentSound = "";
	/**
	 * Replaced rather than reused each time a sound starts; stopSound may set it to null later.
	 */
	MediaPlayer player = new MediaPlayer();

	CameraManager cameraManager;
	/**
	 * True only after setTorchMode succeeded; the light button reads it to pick its next action
	 * and text colour.
	 */
	private boolean torchOn = false;

	private void turnTorchOn() {
		// Reset first so that a failed or unsupported attempt leaves torchOn false, which the
		// caller checks before turning the button red.
		torchOn = false;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			cameraManager = (CameraManager) getSystemService(CAMERA_SERVICE);
			try {
				// Uses the first camera ID in the list; an empty list throws here and is swallowed
				// like any other failure.
				String cameraId = cameraManager.getCameraIdList()[0];
				cameraManager.setTorchMode(cameraId, true);
				torchOn = true;
			} catch (Exception ex) { }
		}
	}

	private void turnTorchOff() {
		// torchOn is true only after turnTorchOn has set cameraManager, so the early return also
		// covers the never-started case.
		if (!torchOn) return;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (cameraManager != null) {
				try {
					String cameraId = cameraManager.getCameraIdList()[0];
					cameraManager.setTorchMode(cameraId, false);
					torchOn = false;
				} catch (Exception ex) { }
			}
		}
	}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

		gdprConsent = new GdprConsent(this);
		// checkConsent only posts a delayed task, so showMenu below draws the menu first; the
		// dialog or a second showMenu follows 500 ms later.
		gdprConsent.checkConsent();
		showMenu();
    }

	public void showMenu() {

		// Ads are built only once per activity and only after consent, since showMenu runs again
		// from the consent check, Back and the ad listener; later calls only rebuild the menu layout.
		if (adView == null && gdprConsent.hasConsent()) {
			// Load ads
			MobileAds.initialize(this, "ca-app-pub-0000000000000000~0000000000");
			adView = new AdView(this);
			adView.setAdSize(AdSize.a);
			adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
			adRequest = new AdRequest.Builder();

			adView.setAdListener(new AdListener() {
				@Override
				public void b () {
					// stop sound when open banner
					stopSound();
				};
			});
			adView.loadAd(new AdRequest.Builder().a());
		}

		if (interstitialAd == null && gdprConsent.hasConsent()) {
			interstitialAd = new InterstitialAd(this);
			interstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000001");
			interstitialAd.setAdListener(new AdListener() {
				@Override
				public void c() {
					showMenu();
				}
			});
			interstitialAd.loadAd(new AdRequest.Builder().a());
		}

		screen = 1;
		// Every call inflates a new menu layout, so all listeners below are bound again.
		setContentView(R.layout.menu);

		Button revokeBtn = findViewById(R.id.revokeButton);
		revokeBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// showAds false: a yes keeps the current menu, a no saves false and closes the
				// activity; ad views already built stay in place.
				gdprConsent.showConsentDialog("REVOKE","YES, Continue.", false);
			}
		});


		final Button btPlay = findViewById(R.id.btStart);
		btPlay.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
			    // Created while screen is 1, so after the loading pause the task opens the sound
			    // screen.
			    new StartupTask().execute("");
			}
		});

        final Button btShare = findViewById(R.id.btShare);
        btShare.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Rat Repeller Sound");
                sendIntent.putExtra(Intent.EXTRA_TEXT, "Try Rat Repeller Sound. \n" + "https://play.google.com/store/apps/details?id=setget.ratrep");
                startActivity(Intent.createChooser(sendIntent, "https://play.google.com/store/apps/details?id=setget.ratrep"));
            }
        });

        final Button btClose = findViewById(R.id.btFechar);
        btClose.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Calls the lifecycle method directly; it stops sound and torch and ends with
                // finish().
                onDestroy();
            }
        });

        final Button btAb = findViewById(R.id.btSobre);
        btAb.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                new  AlertDialog.Builder(MainActivity.this)
                        .setTitle("About")
                        .setMessage("Rat Repeller Sound using different frequencies.\n\n10 KHZ\n12 KHZ\n15 KHZ\n17 KHZ\n19 KHZ\n22 KHZ")
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setNegativeButton("OK", null)
                        .show();
            }
        });
    }



	public void toggleSound(String resource, Button bt) {
		try {
			// currentSound is null after any stop, and the check then skips isPlaying on a player
			// that may already be released.
			if (currentSound != null && player.isPlaying()) {
				player.stop();
				player.release();
				playing = false;
				currentButton.setTextColor(Color.BLACK);
				// Tapping the button of the sound that is playing only stops it: with soundbtn10
				// playing, a tap on bt10 ends here, while a tap on bt12 falls through and starts
				// soundbtn12.
				if (resource.equals(currentSound)) {
					currentSound = null;
					return;
				}
			}

			// A released MediaPlayer cannot be reused, so every start releases the old one and
			// creates a fresh one.
			if (player != null) player.release();
			player = new MediaPlayer();
			bt.setTextColor(Color.RED);
			currentButton = bt;

			// The asset name is the resource plus .ogg, for example soundbtn15.ogg; the
			// descriptor's offset and length locate the sound inside the asset data.
			AssetFileDescriptor fd = getAssets().openFd(resource + ".ogg");
			player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(),
					fd.getLength());
			fd.close();
			player.prepare();
			player.setVolume(1f, 1f);
			// Looping keeps the tone going until the same button, another tone button, Back or the
			// banner listener stops it.
			player.setLooping(true);
			player.start();
			playing = true;
			currentSound = resource;

		} catch (Exception e) {
			// Any failure, such as a missing asset, is only printed.
			e.printStackTrace();
		}
	}

	public void showLoadingScreen() {
		// Set to 3 so that Back during the two-second pause matches neither branch in
		// onBackPressed and is ignored.
		screen = 3;
		setContentView(R.layout.loading);
	}



	public void showSoundScreen() {

		screen = 2;
		setContentView(R.layout.activity_main);

		LinearLayout layout = findViewById(R.id.adMob);
		// adView is shared across layouts and must be detached from its old layout first, because
		// addView rejects a view that already has a parent; before consent there is no adView.
		if (adView != null && adView.getParent() != null) {
			((LinearLayout) adView.getParent()).removeView(adView);
			// The banner is reloaded only when it was moved out of an earlier layout, using the
			// builder kept from showMenu.
			adView.loadAd(adRequest.a());
		}

		if (adView != null) layout.addView(adView);

		// Each tone button passes its own asset base name and itself, so toggleSound can colour
		// the right button.
		final Button bt10 = findViewById(R.id.bt10);
		bt10.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The toggle runs as a task posted to the handler, not inside the click callback,
				// as with every button on this screen.
				handler.post(new Runnable() {
					@Override
					public void run() {
						toggleSound("soundbtn10", bt10);
					}
				});
			}
		});

		final Button bt12 = findViewById(R.id.bt12);
		bt12.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						toggleSound("soundbtn12", bt12);
					}
				});
			}
		});

		final Button bt15 = findViewById(R.id.bt15);
		bt15.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						toggleSound("soundbtn15", bt15);
					}
				});
			}
		});


		final Button bt17 = findViewById(R.id.bt17);
		bt17.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						toggleSound("soundbtn17", bt17);
					}
				});
			}
		});

		final Button bt19 = findViewById(R.id.bt19);
		bt19.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						toggleSound("soundbtn19", bt19);
					}
				});
			}
		});

		final Button bt22 = findViewById(R.id.bt22);
		bt22.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						toggleSound("soundbtn22", bt22);
					}
				});
			}
		});


		final Button bLight = findViewById(R.id.btLight);
		// setTorchMode needs API 23 (M), so on older devices the light button is hidden instead.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			bLight.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							if (!torchOn) {
								turnTorchOn();
								// turnTorchOn swallows failures, so torchOn is checked again to
								// keep the button black when the light did not come on.
								if (!torchOn) return;
								bLight.setTextColor(Color.RED);
							} else {
								turnTorchOff();
								bLight.setTextColor(Color.BLACK);
							}
						}
					});
				}
			});
		} else {
			bLight.setVisibility(View.GONE);
		}

		reloading = false;
	}

	public void stopSound() {
		try {
			// Acts only when the playing flag is set and a player exists; the stop, the release
			// and clearing currentSound all depend on that.
			if (playing && player != null) {
				player.stop();
				player.release();
				currentSound = null;

				// player is set to null 800 ms after release, not right away, unless a new player
				// has replaced it by then.
				final MediaPlayer released = player;
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						if (player == released) player = null;
					}
				}, 800);
			}
		} catch (Exception e) {
		}
	}

	@Override
	public void onBackPressed() {
		// On the menu, Back closes the activity; on the loading screen, screen 3, it does nothing.
		if (screen == 1) {
			onDestroy();
		} else if (screen == 2) {
			try {
				handler.post(new Runnable() {
					@Override
					public void run() {
						// stopSound and turnTorchOff are posted, so they run after this method
						// returns, by which time the task below has already switched to the
						// loading screen.
						stopSound();
					}
				});
			} catch (Exception e) {
			}

			try {
				handler.post(new Runnable() {
					@Override
					public void run() {
						turnTorchOff();
					}
				});
			} catch (Exception e) {
			}

			// Created while screen is still 2, so the task later shows the interstitial or the
			// menu.
			new StartupTask().execute("");
		}
	}

    @Override
    protected void onResume() {
		super.onResume();
    }

    @Override
    protected void onDestroy() {
	   	// Stops the looping sound and the torch before finish() closes the activity.
	   	stopSound();
		turnTorchOff();
		System.gc();
		super.onDestroy();
        super.finish();
    }

    @Override
    protected void onStop() {
    	super.onStop();
    }

    /**
     * Shows the loading screen, waits two seconds and then opens the next
     * screen depending on the screen that was shown when the task was created.
     */
    class StartupTask extends AsyncTask<String, String, String> {
        /**
         * Copied from screen in the constructor, before onPreExecute sets screen to 3; reading
         * screen later would give 3 every time.
         */
        public int targetScreen = 1;

        public StartupTask() {
            this.targetScreen = screen;
        }

        @Override
        protected void onPreExecute() {
            showLoadingScreen();
        }
        @Override
        protected String doInBackground(String... param) {
            // Runs on a background thread, so the two-second sleep does not block the loading
            // screen.
            return pauseBeforeNext(param);
        }
        protected String pauseBeforeNext(String... param) {
            try {
                Thread.sleep(2000);
            } catch (InterruptedException e) {

            }
            // The result is always null, and openNextScreen ignores it.
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            openNextScreen(result);
        }

        protected void openNextScreen(String result) {
            // From the menu (1) the task goes to the sound screen; any other value, in practice 2
            // from Back, leaves the sound screen.
            if (targetScreen == 1) {
                showSoundScreen();
            } else {
                // The first return from the sound screen may show the interstitial, whose listener
                // override calls showMenu; after that, or when the first call on it returns false,
                // the menu is rebuilt directly.
                if (showAdOnStart && interstitialAd.a()) {
                    showAdOnStart = false;
                    interstitialAd.b();
                } else {
                    showMenu();
                }
            }
        }
    }
}
