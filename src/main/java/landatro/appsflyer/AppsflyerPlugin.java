/*
 * Connects a Flutter method channel named "appsflyer" to the AppsFlyer SDK. The static initialize
 * reads a dev key from the app's manifest meta-data, initializes the SDK with it, and turns off
 * advertising ID, Android ID and IMEI collection. initialize must run before any engine attaches,
 * because onAttachedToEngine throws if it has not. The activity callbacks keep the current
 * Activity in a field, and onMethodCall passes that activity to the SDK for "start" and
 * "logEvent".
 */
package landatro.appsflyer;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.annotation.NonNull;

import com.appsflyer.AppsFlyerLib;

import io.flutter.Log;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.MethodChannel.MethodCallHandler;
import io.flutter.plugin.common.MethodChannel.Result;

import java.util.Map;

public class AppsflyerPlugin implements FlutterPlugin, MethodCallHandler, ActivityAware {
  /**
   * Static, so the flag is shared by every plugin instance and can be set from Application code
   * before any engine exists.
   */
  private static boolean initialized;
  private MethodChannel channel;
  private Activity activity;

  public static void initialize(final Context context) {
    // The flag is set before the manifest lookup, so it stays true even when the lookup below
    // throws.
    initialized = true;
    ApplicationInfo ai;
    try {
      // GET_META_DATA is needed for ai.metaData to be filled; the key is read from a manifest
      // meta-data entry named "appsflyer.key".
      ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
      Bundle aBundle = ai.metaData;
      String devKey = aBundle.getString("appsflyer.key");

      // A null conversion listener is passed, so no attribution-data callback is registered here.
      AppsFlyerLib.getInstance().init(devKey, null, context);
      AppsFlyerLib.getInstance().setDisableAdvertisingIdentifiers(true);
      AppsFlyerLib.getInstance().setCollectAndroidID(false);
      AppsFlyerLib.getInstance().setCollectIMEI(false);
    } catch (final PackageManager.NameNotFoundException e) {
      // Declaring sneakyThrow's result as RuntimeException lets this catch end in a throw, while
      // initialize still declares no checked exception.
      throw sneakyThrow(e);
    }
  }

  @Override
  public void onAttachedToActivity(@NonNull ActivityPluginBinding binding) {
    activity = binding.getActivity();
  }

  @Override
  public void onAttachedToEngine(@NonNull FlutterPluginBinding flutterPluginBinding) {
    // Fails at engine attach rather than on the first channel call if initialize was skipped.
    if(!initialized) throw new RuntimeException("You must call AppsflyerPlugin#initialize in your Application#onCreate");

    channel = new MethodChannel(flutterPluginBinding.getBinaryMessenger(), "appsflyer");
    channel.setMethodCallHandler(this);
  }

  @Override
  public void onDetachedFromActivity() {
    activity = null;
  }

  @Override
  public void onDetachedFromActivityForConfigChanges() {
    // Cleared during configuration changes too, so calls that arrive between detach and reattach
    // are refused.
    activity = null;
  }

  @Override
  public void onDetachedFromEngine(@NonNull FlutterPluginBinding binding) {
    channel.setMethodCallHandler(null);
  }

  @Override
  public void onMethodCall(@NonNull MethodCall call, @NonNull Result result) {
    // Calls arriving while no activity is attached are logged and refused with an error.
    if(null == activity) {
      Log.e("AppsflyerPlugin", "Plugin is detached from activity, not processing request");
      result.error("NO_ACTIVITY", "Plugin is detached from activity", null);
      return;
    }

    switch (call.method) {
      case "start":
        AppsFlyerLib.getInstance().start(activity);
        result.success(null);
        break;
      case "logEvent":
        // call.argument returns null when the Dart side omits "name" or "attrs", and those values
        // are passed to logEvent as they are.
        String eventName = call.argument("name");
        Map<String, Object> eventArgs = call.argument("attrs");
        AppsFlyerLib.getInstance().logEvent(activity, eventName, eventArgs);
        result.success(null);
        break;
      default:
        // Any method name other than "start" or "logEvent" is reported back to Dart as not
        // implemented.
        result.notImplemented();
        break;
    }
  }

  @Override
  public void onReattachedToActivityForConfigChanges(@NonNull ActivityPluginBinding activityPluginBinding) {
    activity = activityPluginBinding.getActivity();
  }

  // Rethrows a checked exception without declaring it.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
