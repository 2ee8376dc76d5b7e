/*
 * Sends crash and event reports to Sentry and makes sure the client is set up before any report is
 * made. Every public method first calls initIfNeed, which runs only once. That first run reads the
 * DSN from string resources and tags the client with the app's release. It also installs two hooks
 * that every error event passes through. One hook groups a kind of Glide load failure under a
 * single fingerprint. The other drops Glide and thread-creation out-of-memory errors before they
 * are sent.
 */
package it.calnenex.phototeller.plugins.browsegallery.com.example.android.displayingbitmaps.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;

import io.sentry.Sentry;
import io.sentry.SentryClient;
import io.sentry.event.BreadcrumbBuilder;
import io.sentry.event.Event;
import io.sentry.event.EventBuilder;
import io.sentry.event.helper.EventBuilderHelper;
import io.sentry.event.helper.ShouldSendEventCallback;
import io.sentry.event.interfaces.ExceptionInterface;
import io.sentry.event.interfaces.SentryException;
import io.sentry.event.interfaces.SentryInterface;

import java.util.Deque;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ThreadSafeRaven {
  public static boolean initted = false;

  /**
   * Synchronized on the class, so threads that arrive together at the first call still set up the
   * client only once. Callers after that only read the flag.
   */
  private static synchronized void initIfNeed(Context mContext) {
    if (!initted) {
      Resources resources = mContext.getResources();
      final String packageName = mContext.getPackageName();
      // Finds the DSN in two steps. It reads the string resource "redareasuite_theme" and
      // lowercases it, then reads the string resource named "sentry_dns_" plus that value. For
      // example, a theme value "ABC" selects "sentry_dns_abc". If either resource name is missing,
      // getIdentifier returns 0 and getString throws.
      String ravenDsn = resources.getString(resources.getIdentifier(
              "sentry_dns_" + resources.getString(
                      resources.getIdentifier("redareasuite_theme", "string", packageName)).toLowerCase(), "string", packageName));
      // The message-length option is added to the DSN as a query string.
      Sentry.init(ravenDsn + "?maxmessagelength=1500");

      // If no client was stored, the release and hooks are skipped. The flag is still set below,
      // so setup is not tried again.
      SentryClient client = Sentry.getStoredClient();
      if (client != null) {
        try {
          PackageInfo pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
          // For example, versionName "2.1" with versionCode 21 gives "v2.1 code 21".
          String appVersion = "v" + pInfo.versionName + " code " + pInfo.versionCode;
          client.setRelease(appVersion);
        } catch (PackageManager.NameNotFoundException e) {
          e.printStackTrace();
          Sentry.capture(e);
        }

        // Runs for each event while it is built. This applies only to ERROR events. When any
        // exception in an exception interface is a GlideException whose message contains "Failed
        // to load resource", the helper adds its stack trace as an extra. It also sets the fixed
        // fingerprint "glideFailedResource", so all such failures group into one issue.
        client.addBuilderHelper(new EventBuilderHelper() {
          @Override
          public void helpBuildingEvent(EventBuilder eventBuilder) {
            Event event = eventBuilder.getEvent();
            if (event != null && event.getLevel() == Event.Level.ERROR) {
              Map<String, SentryInterface> interfacesMap = event.getSentryInterfaces();
              for (Map.Entry<String, SentryInterface> entry : interfacesMap.entrySet()) {
                SentryInterface exceptionInterface = entry.getValue();
                if (exceptionInterface != null && "sentry.interfaces.Exception".equals(exceptionInterface.getInterfaceName())) {
                  Deque<SentryException> exceptions = ((ExceptionInterface) exceptionInterface).getExceptions();
                  for (SentryException sentryException : exceptions) {
                    if (sentryException != null && "GlideException".equals(sentryException.getExceptionClassName())) {
                      final String exMessage = sentryException.getExceptionMessage();
                      if (exMessage != null && exMessage.contains("Failed to load resource")) {
                        eventBuilder.withExtra("glideStackTrace", sentryException.getStackTraceInterface().toString())
                            .withFingerprint("glideFailedResource");
                      }
                    }
                  }
                }
              }
            }
          }
        });

        // Decides whether a finished event is sent. Events that are not at ERROR level are always
        // sent. An ERROR event is dropped when its message names both GlideException and
        // OutOfMemory. It is also dropped when an exception in the first exception interface has a
        // message with java.lang.OutOfMemoryError and also matches Glide or contains
        // "pthread_create".
        client.addShouldSendEventCallback(new ShouldSendEventCallback() {
          @Override
          public boolean shouldSend(Event event) {
            if (event != null && event.getLevel() == Event.Level.ERROR) {
              final String eventMessage = event.getMessage();
              if (eventMessage != null && eventMessage.contains("GlideException") && eventMessage.contains("OutOfMemory")) {
                return false;
              }

              Map<String, SentryInterface> interfacesMap = event.getSentryInterfaces();
              Iterator<Map.Entry<String, SentryInterface>> iterator = interfacesMap.entrySet().iterator();
              while (iterator.hasNext()) {
                Map.Entry<String, SentryInterface> entry = iterator.next();
                SentryInterface exceptionInterface = entry.getValue();
                if (exceptionInterface != null && "sentry.interfaces.Exception".equals(exceptionInterface.getInterfaceName())) {
                  Deque<SentryException> exceptions = ((ExceptionInterface) exceptionInterface).getExceptions();
                  for (SentryException sentryException : exceptions) {
                    if (sentryException != null) {
                      boolean glideOutOfMemoryException = false;
                      final String exMessage = sentryException.getExceptionMessage();
                      if (exMessage != null && exMessage.indexOf("java.lang.OutOfMemoryError") > -1) {
                        glideOutOfMemoryException = true;
                      }
                      boolean glideException = false;
                      // Both sides are lowercased, so this matches "GlideException" in any case.
                      if (exMessage != null && exMessage.toLowerCase().indexOf("GlideException".toLowerCase()) > -1) {
                        glideException = true;
                      }
                      // A Glide match is either the wrapper class name or a message that mentions
                      // GlideException.
                      if (("ErrorWrappingGlideException".equals(sentryException.getExceptionClassName())
                          || glideException) && glideOutOfMemoryException) {
                        return false;
                      } else if (glideOutOfMemoryException && exMessage.indexOf("pthread_create") > -1) {
                        return false;
                      }
                    }
                  }
                  // only the first exception interface is inspected
                  break;
                }
              }
            }
            return true;
          }
        });
      }
      // Set even when no client was stored, so later calls skip setup.
      initted = true;
    }
  }

  public static void addTag(Context mContext, String tag, String value) {
    initIfNeed(mContext);
    SentryClient client = Sentry.getStoredClient();
    if (client != null) {
      // The tag is set on the client, so it is attached to every later event from it.
      client.addTag(tag, value);
    }
  }

  public static void init(Context mContext) {
    initIfNeed(mContext);
  }

  public static void addBreadcrumb(Context mContext, String message, Map<String, String> extra) {
    initIfNeed(mContext);
    // The breadcrumb is stored on Sentry's current context and travels with events captured after
    // it.
    Sentry.getContext().recordBreadcrumb(new BreadcrumbBuilder().setMessage(message).setData(extra).build());
  }

  /**
   * extra must not be null, because its entries are copied one by one as event extras. A non-null
   * extraFingerprintLabels list replaces the default grouping for this event.
   */
  public static void capture(Context mContext, String message, Event.Level level, Map<String, Object> extra, List<String> extraFingerprintLabels) {
    initIfNeed(mContext);
    final EventBuilder eventBuilder = new EventBuilder()
        .withMessage(message)
        .withLevel(level);
    if (extraFingerprintLabels != null) {
      eventBuilder.withFingerprint(extraFingerprintLabels);
    }
    for (Map.Entry<String, Object> extraEntry : extra.entrySet()) {
      eventBuilder.withExtra(extraEntry.getKey(), extraEntry.getValue());
    }
    Sentry.capture(eventBuilder);
  }

  public static void capture(Context mContext, String message, Event.Level level, Map<String, Object> extra) {
    // Passing null labels keeps Sentry's default fingerprint.
    capture(mContext, message, level, extra, null);
  }

  public static void capture(Context mContext, String message) {
    initIfNeed(mContext);
    // Sends the plain message at the client's default level, with no extras.
    Sentry.capture(message);
  }

  public static void capture(Context mContext, java.lang.Throwable throwable) {
    initIfNeed(mContext);
    // Wraps the throwable in an exception event, which is what the two hooks above inspect.
    Sentry.capture(throwable);
  }
}
