/*
 * Switches the API base URL that GardafenAPI uses, from a form of environment options. Setup puts
 * the current URL into the "currentServer" field title. The "switchServer" selector reads the
 * chosen environment. For some option values it builds a URL from extra text fields; otherwise it
 * uses the option value itself. If the result differs from the current URL, it updates and saves
 * it, clears cached state, blocks the UI, cancels the last request and restarts background
 * downloads. The modal then closes.
 */
package com.gardafen.members.sdk.controllers;

import android.view.View;

import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.GardafenSdkPreferences;
import com.gardafen.members.sdk.api.GardafenAPI;
import com.gardafen.members.sdk.controllers.shared.BaseViewController;
import com.gardafen.members.sdk.data.Field;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.utils.BackgroundDownloader;
import com.gardafen.members.sdk.utils.FieldValueHandler;
import com.gardafen.members.sdk.views.FormTextFieldContainer;

/**
 * Screen for switching the API base URL used by GardafenAPI.
 */
public final class SwitchServerViewController extends BaseViewController {
  public static final String NAME = "SwitchServerViewController";

  @Override
  public void setupScreenWithData(Screen newScreenData) {
    Field currentServerField = Field.getFieldByName(newScreenData.fields, "currentServer");
    if (null != currentServerField) {
      // The title is set before base setup, so the field is rendered with the URL already in its
      // label.
      currentServerField.title = "Current Server:\n" + GardafenAPI.tasBaseUrl;
    }
    super.setupScreenWithData(newScreenData);
  }

  @Override
  public void invokeSelector(String selector) {
    // Any other selector goes to the base class.
    if (selector.equals("switchServer")) {
      this.switchServer();

    } else {
      super.invokeSelector(selector);
    }
  }

  private void switchServer() {
    String server;

    View environmentFieldView = this.fields.get("environment");
    // If the environment field has no readable value, the method returns here and the modal stays
    // open.
    if (!(environmentFieldView instanceof FieldValueHandler)) {
      return;
    }

    FieldValueHandler environmentFieldValueHandler = (FieldValueHandler) environmentFieldView;
    server = environmentFieldValueHandler.getFieldValue().toString();

    if (server.equals("Other")) {
      View otherServerFieldView = this.fields.get("other_server");
      if (otherServerFieldView instanceof FormTextFieldContainer) {
        server = ((FormTextFieldContainer) otherServerFieldView).getFieldValue();
      }

    } else if (server.equals("Other-Cervalis")) {
      View otherCervalisServerFieldView = this.fields.get("other_cervalis_server");
      if (otherCervalisServerFieldView instanceof FormTextFieldContainer) {
        FormTextFieldContainer otherCervalisServerFieldViewContainer =
            ((FormTextFieldContainer) otherCervalisServerFieldView);
        // The typed value becomes the variable part of the host, placed between a fixed prefix and
        // a fixed domain.
        server =
            "https://"
                + "mobile-api-"
                + otherCervalisServerFieldViewContainer.getFieldValue()
                + ".medapp.example/";
      }
    } else if (server.equals("Other-Cervalis-VPN")) {
      View otherCervalisVpnServerFieldView = this.fields.get("other_cervalis_vpn_server");
      if (otherCervalisVpnServerFieldView instanceof FormTextFieldContainer) {
        FormTextFieldContainer otherCervalisVpnServerFieldViewContainer =
            ((FormTextFieldContainer) otherCervalisVpnServerFieldView);
        // Here the typed value becomes the first label of the host, in front of a fixed suffix.
        server =
            "https://"
                + otherCervalisVpnServerFieldViewContainer.getFieldValue()
                + "-mobile-api.dev.us3.medapp.example/";
      }
    } else if (server.equals("AWS")) {
      View awsServerNameFieldView = this.fields.get("aws_server_name");
      View awsServerClusterFieldView = this.fields.get("aws_server_cluster");

      //Make sure server name and cluster views exist
      if (awsServerNameFieldView instanceof FormTextFieldContainer
          && awsServerClusterFieldView instanceof FormTextFieldContainer) {

        FormTextFieldContainer awsServerNameFieldViewContainer =
            ((FormTextFieldContainer) awsServerNameFieldView);
        String awsServerName = awsServerNameFieldViewContainer.getFieldValue();

        FormTextFieldContainer awsServerClusterFieldViewContainer =
            ((FormTextFieldContainer) awsServerClusterFieldView);
        String awsServerCluster = awsServerClusterFieldViewContainer.getFieldValue();

        //If the values are not null or empty, finish off building the server.
        if (awsServerName != null
            && !awsServerName.isEmpty()
            && awsServerCluster != null
            && !awsServerCluster.isEmpty()) {

          // Check if the selected drop down is other and get the value from the text field
          if (awsServerCluster.equals("other")) {
            View otherAwsServerClusterFieldView = this.fields.get("other_aws_server_cluster");
            if (otherAwsServerClusterFieldView instanceof FormTextFieldContainer) {
              FormTextFieldContainer otherAwsServerClusterFieldViewContainer =
                  ((FormTextFieldContainer) otherAwsServerClusterFieldView);
              awsServerCluster = otherAwsServerClusterFieldViewContainer.getFieldValue();
            }
          }

          // The server name and cluster become two consecutive host labels, with the name first.
          server =
              "https://"
                  + "mobile-api."
                  + awsServerName
                  + "."
                  + awsServerCluster
                  + ".medapp-cloud.example/";
        }
      }
    }

    // Choosing the current URL again skips the reset and only closes the modal.
    if (!server.equals(GardafenAPI.tasBaseUrl)) {
      GardafenAPI.tasBaseUrl = server;
      GardafenSdkPreferences gardafenSdkPreferences = GardafenSdkPreferences.Companion.getInstance();

      // Persist the selected server url
      gardafenSdkPreferences.setServerUrl(server);

      // The tracker is dropped because it was set up for the previous server.
      ApiInstance.piwikTracker = null;

      // Reset retrieval times so we know we have to again go to the network
      gardafenSdkPreferences.setLastScreenRetrievalTimestamp(-1L);
      gardafenSdkPreferences.setLastScreenLoggedInRetrievalTimestamp(-1L);

      // The downloader is marked not ready before the downloads are restarted below, so it will
      // not report stale readiness in between.
      ApiInstance.backgroundDownloader.setStatus(BackgroundDownloader.Status.NOT_READY);

      // The UI is blocked before cancelling the last request and restarting background downloads
      // for the new server.
      this.mainAct.showBlockingScreen();

      // Kill any currently running requests
      ApiInstance.gardafenAPI.cancelLastRequest();
      this.mainAct.backgroundDownloadTasks();
    }

    // This runs whether or not the URL changed.
    this.navigationController.getParentNavController().hideModalScreen();
  }
}
