package com.talrator.mysdk.api;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;

import com.talrator.mysdk.api.features.crosspromo.CrossPromoCallback;
import com.talrator.mysdk.api.features.crosspromo.CrossPromoErrorCode;
import com.talrator.mysdk.api.features.privacypolicy.InternalPostPrivacyPolicyProcessListener;
import com.talrator.mysdk.api.features.privacypolicy.PostPrivacyPolicyProcessListener;
import com.talrator.mysdk.api.features.promocode.PromoCodeDialog;
import com.talrator.mysdk.api.features.promocode.PromoCodeHandler;
import com.talrator.mysdk.api.features.promocode.ResultCode;
import com.talrator.mysdk.api.features.textvalidation.TextValidationCallback;
import com.talrator.mysdk.api.features.textvalidation.TextValidationResult;
import com.talrator.mysdk.core.antiaddiction.AntiAddictionManager;
import com.talrator.mysdk.core.app.ForegroundActivityExecutor;
import com.talrator.mysdk.core.app.MainActivityExecutor;
import com.talrator.mysdk.core.data.sharedpreferences.PrefProvider;
import com.talrator.mysdk.core.features.analytics.ChannelAnalyticsManager;
import com.talrator.mysdk.core.features.crosspromo.CrossPromoManager;
import com.talrator.mysdk.core.features.promocode.DefaultPromoCodeDialog;
import com.talrator.mysdk.core.features.promocode.PromoCodeHandlerManager;
import com.talrator.mysdk.core.features.rategame.RateGameManager;
import com.talrator.mysdk.core.features.social.DefaultPictureSharer;
import com.talrator.mysdk.core.features.support.CustomerSupportDialog;
import com.talrator.mysdk.core.features.update.UpdateData;
import com.talrator.mysdk.core.features.update.UpdateManager;
import com.talrator.mysdk.core.features.wordsapi.WordValidationCallback;
import com.talrator.mysdk.core.features.wordsapi.WordValidationResult;
import com.talrator.mysdk.core.features.wordsapi.WordValidatorImpl;
import com.talrator.mysdk.core.log.Logger;
import com.talrator.mysdk.core.privacypolicy.PrivacyPolicyManager;
import com.talrator.mysdk.core.settings.Config;
import com.talrator.mysdk.core.util.ResourceProvider;
import com.talrator.mysdk.core.util.apkinstall.ApkDownloadActivity;

/**
 * Provider class for SDK features that are offered to the game and that can also be triggered by the player.
 * These features are typically associated with some callback or dialog.
 */
public class Features {

  private static final Logger log = Logger.getLogger(Features.class);

  private Features() {
  }

  public static class ChannelAnalytics {

    private ChannelAnalytics() {
    }

    /**
     * Return the current channel analytics data collection switch
     *
     * Returns check box status of data collection switch.
     */
    public static boolean getCurrentAnalyticsSwitchStatus() {
      return ChannelAnalyticsManager.INSTANCE.getCurrentAnalyticsSwitchStatus();
    }

    /**
     * To check if the data-collection switch dialog is supported.
     *
     * Returns true if the data-collection switch dialog is supported.
     */
    public static boolean isChannelAnalyticsSupported() {
      return ChannelAnalyticsManager.INSTANCE.isChannelAnalyticsSupported();
    }

    /**
     * Sets the data collection state
     *
     * @param enable – true to enable data collection, false to disable
     */
    public static void setDataCollectionEnabled(boolean enable) {
      ChannelAnalyticsManager.INSTANCE.setDataCollectionEnabled(enable);
    }
  }

  public static class CrossPromo {

    private CrossPromo() {
    }

    public static boolean isCrossPromoAvailable() {
      return CrossPromoManager.INSTANCE.isCrossPromoAvailable();
    }

    /**
     * Runs the promo from the main activity. Each of the three outcomes is posted back through the
     * main activity executor before reaching the game's callback, so the game never receives it
     * directly from the cross-promo manager's calling context.
     */
    public static void showCrossPromo(final CrossPromoCallback callback) {
      MainActivityExecutor.INSTANCE.executeInMainActivity(new MainActivityExecutor.Task() {
        @Override
        public void execute(Activity activity) {
          CrossPromoManager.INSTANCE.showCrossPromo(activity, new CrossPromoCallback() {
            @Override
            public void onCancel() {
              MainActivityExecutor.INSTANCE.executeInMainActivity(new MainActivityExecutor.Task() {
                @Override
                public void execute(Activity activity) {
                  callback.onCancel();
                }
              });
            }

            @Override
            public void onError(final CrossPromoErrorCode errorCode) {
              MainActivityExecutor.INSTANCE.executeInMainActivity(new MainActivityExecutor.Task() {
                @Override
                public void execute(Activity activity) {
                  callback.onError(errorCode);
                }
              });
            }

            @Override
            public void onOk() {
              MainActivityExecutor.INSTANCE.executeInMainActivity(new MainActivityExecutor.Task() {
                @Override
                public void execute(Activity activity) {
                  callback.onOk();
                }
              });
            }
          });
        }
      });
    }
  }

  public static class RateGame {

    private RateGame() {
    }

    public static void doRateGame() {
      RateGameManager.INSTANCE.doRateGame();
    }

    public static boolean isRateGameSupported() {
      return RateGameManager.INSTANCE.isRateGameSupported();
    }
  }

  public static class Update {

    /**
     * Reports only whether a forced update is required. Any failure, whatever its code, is
     * reported as false so the game carries on. Any success is reported as true, and the game is
     * then expected to offer install or exit.
     */
    public static void checkUpdate(final ForcedUpdateCheckCallback callback) {
      UpdateManager.INSTANCE.checkForUpdate(new UpdateManager.UpdateCheckCallback() {
        @Override
        public void onFailure(int errorCode, String errorMsg) {
          log.d("MySDK_Integration", "Forced update check failed, " + errorCode + " " + errorMsg + " --> Continue");

          callback.onResult(false);
        }

        @Override
        public void onSuccess(UpdateData data) {
          log.d("MySDK_Integration", "Forced update available --> Show player dialog, with options to either install update or exit");

          callback.onResult(true);
        }
      });
    }


    public interface ForcedUpdateCheckCallback {

      void onResult(boolean enforcedUpdate);
    }


    /**
     * Needs update data left by an earlier successful check. With none, it logs an error and
     * returns without starting anything.
     */
    public static void updateVersion() {

      final UpdateData updateData = UpdateManager.INSTANCE.getUpdateData();

      if (updateData == null) {
        log.e("MySDK_Integration", "updateVersion() called, but no update is available or has not been checked! --> Check for available update before attempting to install");
        return;
      }

      ForegroundActivityExecutor.INSTANCE.executeInActivity(new ForegroundActivityExecutor.Task() {
        @Override
        public void execute(Activity activity) {
          // The download screen is started as non-cancelable and without its launch dialog,
          // matching the forced-update flow that checkUpdate reports.
          Intent intent = new Intent(activity.getApplicationContext(), ApkDownloadActivity.class)
            .putExtra("file_url", updateData.getFileUrl())
            .putExtra("image_url", updateData.getImageUrl())
            .putExtra("cancelable", false)
            .putExtra("show_launch_dialog", false);
          activity.startActivity(intent);
        }
      });
    }
  }

  public static class PromoCode {

    private PromoCode() {
    }

    /**
     * To obtain a new instance of default promo code dialog. Default implementation utilizes {@code #getPromoCodeHandler()} as a promocode handler
     *
     * @return a DefaultPromoCodeDialog instance
     */
    public static PromoCodeDialog getDefaultPromoCodeDialog() {
      // Builds a fresh dialog on every call, each wired to the handler returned by
      // getPromoCodeHandler.
      return new DefaultPromoCodeDialog(getPromoCodeHandler());
    }

    /**
     * To get a PromoCodeDialog dialog text for a {@code ResultCode}
     *
     * @param code the result code
     * @return a string containing DialogText for a given {@code ResultCode}
     */
    public static String getPromoCodeDialogTextForResultCode(ResultCode code) {
      // A null code throws NullPointerException from the switch. CHECK_FAIL and LOCAL_CHECK_FAIL
      // share one message, and any code not listed yields an empty string.
      switch (code) {
        case VALID:
          return ResourceProvider.INSTANCE.getString(com.talrator.mysdk.core.R.string.my_label_promocode_dialog_success_text);
        case INVALID:
          return ResourceProvider.INSTANCE.getString(com.talrator.mysdk.core.R.string.my_label_promocode_dialog_error_invalid_code_text);
        case ALREADY_USED:
          return ResourceProvider.INSTANCE.getString(com.talrator.mysdk.core.R.string.my_label_promocode_dialog_error_code_used_text);
        case PROMO_OVER:
          return ResourceProvider.INSTANCE.getString(com.talrator.mysdk.core.R.string.my_label_promocode_dialog_error_promo_over_text);
        case EMPTY_CODE:
          return ResourceProvider.INSTANCE.getString(com.talrator.mysdk.core.R.string.my_label_promocode_dialog_error_empty_code_text);
        case MAX_USES_REACHED:
          return ResourceProvider.INSTANCE.getString(com.talrator.mysdk.core.R.string.my_label_promocode_dialog_error_max_uses_reached);
        case CANCELLED:
          return ResourceProvider.INSTANCE.getString(com.talrator.mysdk.core.R.string.my_label_promocode_dialog_cancel_text);
        case CHECK_FAIL:
          return ResourceProvider.INSTANCE.getString(com.talrator.mysdk.core.R.string.my_label_promocode_dialog_error_check_failed_text);
        case LOCAL_CHECK_FAIL:
          return ResourceProvider.INSTANCE.getString(com.talrator.mysdk.core.R.string.my_label_promocode_dialog_error_check_failed_text);
        default:
          return "";
      }
    }

    /**
     * To get a PromoCodeDialog dialog title for a {@code ResultCode}
     *
     * @param code the result code
     * @return a string containing the dialog title for a given {@code ResultCode}
     */
    public static String getPromoCodeDialogTitleForResultCode(ResultCode code) {
      // Every failure code shares the one error title. CANCELLED is not listed, so it falls to the
      // default and gets an empty title even though it has a text above.
      switch (code) {
        case VALID:
          return ResourceProvider.INSTANCE.getString(com.talrator.mysdk.core.R.string.my_label_promocode_dialog_success_title);
        case INVALID:
        case ALREADY_USED:
        case PROMO_OVER:
        case EMPTY_CODE:
        case MAX_USES_REACHED:
        case CHECK_FAIL:
        case LOCAL_CHECK_FAIL:
          return ResourceProvider.INSTANCE.getString(com.talrator.mysdk.core.R.string.my_label_promocode_dialog_error_title);
        default:
          return "";
      }
    }

    /**
     * To obtain the PromoCodeHandler used by this SDK
     *
     * @return the PromoCodeHandler implementation used by this SDK
     */
    public static PromoCodeHandler getPromoCodeHandler() {
      return PromoCodeHandlerManager.INSTANCE.get();
    }


    /**
     * Marks Promo code as used
     *
     * @param promoCode Promo code to be marked as used
     */
    public static void setPromoCodeUsed(final String promoCode) {
      PromoCode.getPromoCodeHandler().setPromoCodeUsed(promoCode);
    }

  }

  public static class TextValidation {

    private TextValidation() {
    }

    /**
     * Validates a text and returns a result through a callback
     *
     * @param text     The text to be validated
     * @param callback The function that receives the callback
     */
    public static void validateText(String text, final TextValidationCallback callback) {
      // A new validator is created for each call.
      WordValidatorImpl validator = new WordValidatorImpl();

      validator.validateWord(text, new WordValidationCallback() {
        @Override
        public void onValidationResult(final WordValidationResult result) {
          TextValidationResult.ResultCode textValidationResultCode;
          // Matched on numeric codes, not enum identity. VALID and NOT_VALID map across, and every
          // other code becomes CHECK_FAILED.
          if (result.getResultCode().getCode() == WordValidationResult.ResultCode.VALID.getCode()) {
            textValidationResultCode = TextValidationResult.ResultCode.VALID;
          } else if (result.getResultCode().getCode() == WordValidationResult.ResultCode.NOT_VALID.getCode()) {
            textValidationResultCode = TextValidationResult.ResultCode.INVALID;
          } else {
            textValidationResultCode = TextValidationResult.ResultCode.CHECK_FAILED;
          }

          final TextValidationResult textValidationResult = new TextValidationResult(textValidationResultCode, result.getWord());

          // The validator's callback thread is not relied on. The result is handed to the game on
          // the main activity's UI thread.
          MainActivityExecutor.INSTANCE.executeInMainActivity(new MainActivityExecutor.Task() {
            @Override
            public void execute(Activity activity) {
              activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                  callback.onTextValidation(textValidationResult);
                }
              });
            }
          });

        }
      });
    }

  }

  public static class Social {

    private Social() {
    }

    /**
     * Share picture and text
     *
     * @param pictureUrl Url of picture to be shared
     * @param text       Text to be shared
     */
    public static void shareTextAndPicture(final String text, final String pictureUrl) {
      // Arguments arrive as text then URL, but the sharer takes the picture first and the text
      // second. Keep that order when editing either overload.
      new DefaultPictureSharer().sharePicture(Uri.parse(pictureUrl), text);
    }

    /**
     * Share picture and text
     *
     * @param bitmap Picture to be shared
     * @param text   Text to be shared
     */
    public static void shareTextAndPicture(final String text, final Bitmap bitmap) {
      new DefaultPictureSharer().sharePicture(bitmap, text);
    }
  }


  /**
   * Provider class for Privacy Policy related features in SDK.
   */
  public static class PrivacyPolicy {

    private PrivacyPolicy() {
    }

    /**
     * Register a PostPrivacyPolicyProcessListener
     *
     * @param listener the {@code PostPrivacyPolicyProcessListener} to be registered
     */
    public static void registerPostPrivacyPolicyProcessListener(PostPrivacyPolicyProcessListener listener) {
      PrivacyPolicyManager.INSTANCE.registerPostPrivacyPolicyProcessListener(listener);
    }

    /**
     * Unregister a PostPrivacyPolicyProcessListener
     *
     * @param listener the {@code PostPrivacyPolicyProcessListener} to be unregistered
     */
    public static void unregisterPostPrivacyPolicyProcessListener(PostPrivacyPolicyProcessListener listener) {
      PrivacyPolicyManager.INSTANCE.unregisterPostPrivacyPolicyProcessListener(listener);
    }

    /**
     * Show a dialog displaying Privacy Policy at any point of the game.
     */
    public static void showPrivacyPolicyDialog() {
      MainActivityExecutor.INSTANCE.executeInMainActivity(new MainActivityExecutor.Task() {
        @Override
        public void execute(final Activity activity) {
          activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
              // Accepting records the acceptance. Refusing exits the app, so a refused policy from
              // this dialog ends the session.
              new com.talrator.mysdk.core.privacypolicy.PrivacyPolicy(new InternalPostPrivacyPolicyProcessListener() {
                @Override
                public void onPPAccepted() {
                  PrivacyPolicyManager.INSTANCE.setPpAndTosAccepted();
                }

                @Override
                public void onPPRefused() {
                  App.exitApp();
                }
              }).showPrivacyPolicyDialog(activity);
            }
          });
        }
      });
    }
  }


  public static class CustomerSupport {

    private CustomerSupport() {
    }

    /**
     * Determine if the player should be allowed to ask help from customer support
     *
     * @return the stored customer support setting, or its default value if not set
     */
    public static boolean isCustomerSupportAllowed() {
      SharedPreferences prefs = PrefProvider.INSTANCE.getPrefs();
      // The cast requires the config default to be a Boolean; anything else throws
      // ClassCastException here, and a null default throws NullPointerException on unboxing.
      return prefs.getBoolean(Config.CUSTOMER_SUPPORT_ALLOWED.key(), (Boolean) Config.CUSTOMER_SUPPORT_ALLOWED.defValue());

    }

    /**
     * Show the customer support dialog.
     *
     */
    @Deprecated
    public static void showCustomerSupporDialog() {
      // Deprecated alias under the misspelled name; forwards to showCustomerSupportDialog
      // unchanged.
      showCustomerSupportDialog();
    }

    /**
     * Show the customer support dialog.
     *
     */
    public static void showCustomerSupportDialog() {
      MainActivityExecutor.INSTANCE.executeInMainActivity(new MainActivityExecutor.Task() {
        @Override
        public void execute(final Activity activity) {
          activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
              new CustomerSupportDialog().showCustomerSupportDialog(activity);
            }
          });
        }
      });
    }

    /**
     * Gets the customer support info text, filled in with the app id.
     *
     * @return String to be displayed to user in customer support dialogs.
     */
    public static String getCustomerSupportText() {
      // The resource string is a format pattern whose argument is the app id. The fallback is the
      // default turned into text, so a null default prints as "null".
      return String.format(ResourceProvider.INSTANCE.getString(R.string.my_customer_support_info),
          PrefProvider.INSTANCE.getPrefs().getString(Config.APP_ID.key(), "" + Config.APP_ID.defValue()));
    }
  }

  /**
   * Methods which should be called at special occasions.
   * Only use these if you are changing application state.
   */
  public static class GameEvents {

    private GameEvents() {
    }

    /**
     * Game paused. This method is called when the application pauses for some reason.
     *
     * For example it could be when player want to see instructions
     * or go to options or for any other special reason not associated with the application process life cycle.
     */
    public static void onGamePaused() {
      // Only logs; no SDK state changes on pause.
      log.i("MySDK_Common", "Pause notification received.");
    }

    /**
     * Game entered store. This method is called when the player enters the store.
     *
     * Method is used to help with anti-addiction issues.
     */
    public static void onStoreEntered() {
      // Forwarded to the anti-addiction manager; nothing else happens here.
      AntiAddictionManager.INSTANCE.onStoreEntered();
    }
  }

}
