package com.gardafen.members.sdk.controllers;

import android.text.SpannableString;
import android.view.View;

import androidx.annotation.NonNull;

import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.R;
import com.gardafen.members.sdk.api.URLRequest;
import com.gardafen.members.sdk.api.URLResponse;
import com.gardafen.members.sdk.controllers.shared.BaseViewController;
import com.gardafen.members.sdk.data.Action;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.data.TDFont;
import com.gardafen.members.sdk.data.message.TDMessage;
import com.gardafen.members.sdk.data.message.TDMessageBase;
import com.gardafen.members.sdk.data.message.TDMessageV2;
import com.gardafen.members.sdk.data.palette.TDPalette;
import com.gardafen.members.sdk.data.pubnub.PubNubSettings;
import com.gardafen.members.sdk.data.rows.MessageInboxTableRowData;
import com.gardafen.members.sdk.data.rows.TableRowData;
import com.gardafen.members.sdk.nav.ScreenActivityType;
import com.gardafen.members.sdk.nav.ScreenTransitionDataKey;
import com.gardafen.members.sdk.utils.Logger;
import com.gardafen.members.sdk.utils.MCIndicatorsHelper;
import com.gardafen.members.sdk.utils.Misc;
import com.gardafen.members.sdk.utils.ScreenParser;
import com.gardafen.members.sdk.utils.TDFonts;
import com.gardafen.members.sdk.utils.colormanager.ColorSet;
import com.gardafen.members.sdk.utils.messaging.MessageListPaginationHelper;
import com.gardafen.members.sdk.utils.messaging.PaginationHelper;
import com.gardafen.members.sdk.utils.messaging.PaginationListener;
import com.gardafen.members.sdk.utils.palette.PaletteManager;
import com.gardafen.members.sdk.utils.pubnub.BaseDecryptedPubNubListener;
import com.gardafen.members.sdk.utils.pubnub.BasePubNubListener;
import com.gardafen.members.sdk.utils.pubnub.MessageDecryptManager;
import com.gardafen.members.sdk.utils.pubnub.PubNubHelper;
import com.gardafen.members.sdk.views.SegmentedControlField;
import com.gardafen.members.sdk.views.TDTextView;
import com.gardafen.members.sdk.views.rows.MessageInboxCellView;
import com.gardafen.members.sdk.views.rows.TableRow;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageCenterListViewController extends ListViewController implements PaginationListener<JSONObject> {

    public static final String NAME = "MessageCenterListViewController";
    private final String CONSULTATION_ID_KEY = "consultation_id";
    private final String MY_INBOX_KEY = "my_inbox";
    private final String THREADS_LIST_KEY = "threads_list";
    private final String THREAD_DETAILS_KEY = "thread_details";
    private final String MY_INBOX_SEGMENT_VALUE = "my_inbox";

    private final ArrayList<TDMessage> messagesList = new ArrayList<>();
    private final ArrayList<TDMessageV2> myInboxMessageList = new ArrayList<>();
    private final HashSet<TDMessageBase> unreadMessages = new HashSet<>();

    TableRow selectedRow;

    @Nullable
    private BasePubNubListener pubNubListener;

    private TDMessageBase selectedTDMessage;

    private SegmentedControlField messagingTypeScf;
    private boolean isRowAnimating = false;
    private boolean isListScreen = true;
    private boolean isMyInboxAvailable = false;

    private String openMessageRoomId = "";

    @Nullable
    private PaginationHelper paginationHelper = null;
    private boolean isPaginationRequested = false;

    @Override
    public void setupScreenWithData(Screen s) {
        maxRows = 9999;
        super.setupScreenWithData(s);
        setModes();
        configureFields();
        setDataRows();
        reloadTable();
        configurePubNub();
        configurePagination();
    }

    private void setModes() {
        if (screenData == null || !screenData.data.containsKey("screen_data")) {
            return;
        }
        Object screenDataObj = screenData.data.get("screen_data");
        if (screenDataObj instanceof JSONObject && ((JSONObject) screenDataObj).has(THREAD_DETAILS_KEY)) {
            isListScreen = false;
        } else if (screenDataObj instanceof JSONObject) {
            try {
                ((JSONObject) screenDataObj).getJSONArray(MY_INBOX_KEY);
                isMyInboxAvailable = true;
            } catch (JSONException e) {
                Logger.TDLogE(this, e.getMessage());
                isMyInboxAvailable = false;
            }
        }
    }

    private void configureFields() {
        if (!isMyInboxAvailable) {
            return;
        }
        configureSegmentedControl();
        configureFooterButton();
    }

    private void configureSegmentedControl() {
        View view = fields.get("viewSelector");
        if (view instanceof SegmentedControlField) {
            messagingTypeScf = (SegmentedControlField) view;
            messagingTypeScf.setOnSelectionChangeListener(this::onMessagingTypeTabChanged);
        }
    }

    private void configureFooterButton() {
        View helpBtn = fields.get("messageCenterHelp");
        if (helpBtn == null) return;
        helpBtn.setOnClickListener(v -> {
            Object nextControllerObj;
            if (isMyInboxSelected()) {
                nextControllerObj = Misc.screenDataObject(screenData, "vpc_inbox_help_controller");
            } else {
                nextControllerObj = Misc.screenDataObject(screenData, "message_center_help_controller");
            }
            if (nextControllerObj instanceof JSONObject) {
                Action nextControllerAction = ScreenParser.parseAction((JSONObject) nextControllerObj);
                handleAction(nextControllerAction, null);
            }
        });
    }

    @Override
    public void onStart(@NonNull ScreenActivityType type, @Nullable HashMap<ScreenTransitionDataKey,Object> params) {
        super.onStart(type, params);
        if (swipeRefresh != null) {
            swipeRefresh.setRefreshEnabled(true);
            swipeRefresh.setOnRefreshListener(this::swipeRefreshActivated);
        }
        updateUnreadMessages();
        openMessageRoomId = "";
        if (paginationHelper != null) {
            paginationHelper.attachScrollListener();
        }
    }

    private void countUnreadMessages() {
        for (TDMessage m : messagesList) {
            if (!m.getViewed()) {
                unreadMessages.add(m);
            }
        }
        for (TDMessageV2 m : myInboxMessageList) {
            if (!m.getViewed()) {
                unreadMessages.add(m);
            }
        }
    }

    @Nullable
    @Override
    public JSONArray getListData() {
        Object obj = screenData.data.get("screen_data");
        if (!(obj instanceof JSONObject)) {
            return null;
        }
        JSONObject dataJSON = (JSONObject)  obj;
        if (isMyInboxSelected()) {
            return dataJSON.optJSONArray(MY_INBOX_KEY);
        }
        if (isListScreen && dataJSON.has(THREADS_LIST_KEY)) {
            return dataJSON.optJSONArray(THREADS_LIST_KEY);
        } else {
            return dataJSON.optJSONArray(THREAD_DETAILS_KEY);
        }
    }

    @Override
    public void setDataRows() {
        JSONArray rowsArray = null;

        if (screenData.data.containsKey("screen_data")) {
            rowsArray = getListData();
        }
        if (rowsArray == null) {
            rowsArray = recentDataArray;
        }
        tableRows.clear();
        if (isMyInboxSelected()) {
            setMyInboxMessagesList(rowsArray, myInboxMessageList);
            for (TDMessageV2 m : myInboxMessageList) {
                createMessageInboxTRD(m, null);
            }
        } else {
            setMessagesList(rowsArray, messagesList);
            for (TDMessage m : messagesList) {
                m.subject = m.getRawData().optString("thread_title", m.getRawData().optString("subject"));

                TableRowData lastRow = new TableRowData(
                        m.subject,
                        new SpannableString(m.updatedAtCleanStr),
                        new SpannableString(m.latestMessage),
                        m, true, this
                );
                lastRow.rowIndex = tableRows.size();
                configureTableRowData(lastRow, m.subject);
            }
        }
        if (!messagesList.isEmpty() || !myInboxMessageList.isEmpty()) {
            updateUnreadMessages();
        }
    }

    private MessageInboxTableRowData createMessageInboxTRD(TDMessageV2 message, Integer position) {
        JSONObject rawData = message.getRawData();
        TDPalette tdPalette = PaletteManager.getPalette(rawData.optString("paletteId"));
        MessageInboxTableRowData row = new MessageInboxTableRowData(message, this, position,
                new MessageInboxCellView.MessageV2ColorManager(
                        ColorSet.Companion.create(activity, null, tdPalette),
                        activity,
                        getTintColor(),
                        rawData.optString("avatar_color"),
                        rawData.optString("avatar_text_color")
                ));

        row.rightLabel = message.getUpdatedAt();

        if (row.getRowPosition() != null) {
            row.rowIndex = row.getRowPosition();
        } else {
            row.rowIndex = tableRows.size();
        }

        configureTableRowData(row, message.getTitle());

        return row;
    }

    private void updateUnreadMessages() {
        countUnreadMessages();
        MCIndicatorsHelper messageCenterIndicationHelper = mainAct.mcIndicatorsHelper;
        if (messageCenterIndicationHelper != null) {
            messageCenterIndicationHelper.updateUnreadMessages(unreadMessages.size());
        }
    }

    @Nullable
    private String getTintColor() {
        Object tintColorObj = Misc.screenDataObject(screenData, "tint_color");
        if (tintColorObj instanceof String) {
            return tintColorObj.toString();
        }
        return null;
    }

    private void configureTableRowData(TableRowData tableRowData, String string) {
        tableRows.add(tableRowData);
        if (string.equals("YOU HAVE NO MESSAGES")) {
            tableRowData.showCarrot = false;
            tableRowData.viewed = true;
            tableRowData.enabled = false;
            tableRowData.hideBottomDivider = true;
            tableRowData.subLabelLower = new SpannableString(" ");
        }
    }

    private boolean isMyInboxSelected() {
        return isMyInboxAvailable && (messagingTypeScf == null || messagingTypeScf.getFieldValue() != null && messagingTypeScf.getFieldValue().equals(MY_INBOX_SEGMENT_VALUE));
    }

    @Override
    public void onListRowClicked(TableRow row) {
        if (!ApiInstance.userInteractionEnabled) {
            return;
        }
        ApiInstance.userInteractionEnabled = false;
        TableRowData trd = (TableRowData) row.getTag(R.id.table_row_key);
        if (trd.rawData != null) {
            selectedRow = row;
            startRowAnimation(row);
            if (isMyInboxSelected() && trd instanceof MessageInboxTableRowData) {
                selectedTDMessage = ((MessageInboxTableRowData) trd).getTdMessageV2();
                openMessageRoomId = selectedTDMessage.getId();
            } else {
                selectedTDMessage = messagesList.get(trd.rowIndex);
            }
        }
        super.onListRowClicked(row);
    }

    @Override
    public void actionSuccessCompletion(URLResponse urlResponse, BaseViewController.PostRefreshStackTask pfst) {
        super.actionSuccessCompletion(urlResponse, pfst);
        if (isPaginationRequested) {
            JSONObject data = urlResponse.responseJSON;
            paginationHelper.onLoadSuccess(data.optJSONObject("pagination"));
            handlePaginationResponse(data.optJSONArray("message_rooms"));
        } else if (selectedRow != null) {
            TableRowData trd = (TableRowData) selectedRow.getTag(R.id.table_row_key);
            stopRowAnimation(selectedRow, true);
            if (trd.rawData != null) {
                trd.viewed = true;
                if (selectedTDMessage != null) {
                    selectedTDMessage.setViewed(true);
                }
            }
        }
    }

    public static void setMessagesList(JSONArray messagesJsonArray, ArrayList<TDMessage> messagesArrayRef) {
        messagesArrayRef.clear();
        if (messagesJsonArray == null) {
            return;
        }
        for (int i = 0; i < messagesJsonArray.length(); i++) {
            JSONObject contextJSON = messagesJsonArray.optJSONObject(i);
            if (contextJSON != null) {
                messagesArrayRef.add(new TDMessage(contextJSON));
            }
        }
    }

    public static void setMyInboxMessagesList(JSONArray messagesJsonArray, ArrayList<TDMessageV2> messagesArrayRef) {
        messagesArrayRef.clear();
        if (messagesJsonArray == null) {
            return;
        }
        for (int i = 0; i < messagesJsonArray.length(); i++) {
            JSONObject contextJSON = messagesJsonArray.optJSONObject(i);
            if (contextJSON != null) {
                messagesArrayRef.add(new TDMessageV2(contextJSON));
            }
        }
    }

    @Override
    public void actionSuccessCompletion(URLResponse res) {
        for (Screen s : res.responseScreens) {
            if (s.name.equals("MessageCenter")) {
                screenData = s;
            }
        }

        if (swipeRefresh != null && swipeRefresh.isRefreshing()) {
            screenDataWasUpdated();
        } else {
            super.actionSuccessCompletion(res);
        }

        if (selectedRow != null) {
            stopRowAnimation(selectedRow, true);
            markMessageAsRead(selectedRow);
        }
    }

    @Override
    public URLRequest buildURLRequest() {
        if (!isMyInboxSelected() || isPaginationRequested) {
            return super.buildURLRequest();
        }

        try {
            JSONObject urlRequest = selectedTDMessage.getRawData().getJSONObject("url_request_data");
            Iterator<String> keys = urlRequest.keys();
            URLRequest returnRequest = new URLRequest();
            HashMap<String, Object> params = new HashMap<>();
            while (keys.hasNext()) {
                String key = keys.next();
                params.put(key, urlRequest.get(key));
            }
            returnRequest.params = params;
            return returnRequest;
        } catch (Exception e) {
            Logger.TDLogE(this, e.getMessage());
        }
        return super.buildURLRequest();
    }

    @Override
    public void addParamsToUrlRequest(URLRequest urlRequest) {
        super.addParamsToUrlRequest(urlRequest);
        if (selectedData.containsKey(CONSULTATION_ID_KEY)) {
            urlRequest.params.put(CONSULTATION_ID_KEY, selectedData.get(CONSULTATION_ID_KEY));
        }
    }

    @Override
    public void actionFailureCompletion(com.gardafen.members.sdk.api.Error error) {
        swipeRefresh.setRefreshing(false);
        if (selectedRow != null) {
            stopRowAnimation(selectedRow, false);
        }
        super.actionFailureCompletion(error);
        if (isPaginationRequested) {
            paginationHelper.onLoadError();
            isPaginationRequested = false;
        }
    }

    @Override
    public void refreshWasPulled(boolean setRefreshing) {
        Action nextAction = new Action();
        nextAction.type = "url";
        nextAction.value = "/screens/message_center/refresh";
        handleAction(nextAction, null);
        if (setRefreshing) {
            activateRefreshTimer();
        }
    }

    public void screenDataWasUpdated() {
        swipeRefresh.setRefreshing(false);
        resetPagination();
        configureFields();
        setDataRows();
        reloadTable();
    }

    private void startRowAnimation(TableRow row) {
        startRowActivityIndicatorView(row);
        isRowAnimating = true;

        View threadImage = row.findViewById(R.id.common_row_thumbnail);
        if (threadImage != null) {
            threadImage.setVisibility(View.INVISIBLE);
        }
    }

    private void stopRowAnimation(TableRow row, boolean hideThumbnail) {
        ListViewController.stopRowActivityIndicatorView(row);
        isRowAnimating = false;

        if (!hideThumbnail) {
            View threadImage = row.findViewById(R.id.common_row_thumbnail);
            if (threadImage != null) {
                if (selectedTDMessage != null && !selectedTDMessage.getViewed()) {
                    threadImage.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    private void markMessageAsRead(@NonNull TableRow row) {
        if (selectedTDMessage == null || screenData == null) {
            return;
        }
        View threadImage = row.findViewById(R.id.common_row_thumbnail);
        threadImage.setVisibility(View.INVISIBLE);

        if (!isMyInboxSelected()) {
            TDTextView nameLabel = row.findViewById(R.id.common_row_name_label);
            if (nameLabel != null) {
                TDFont.setFont(nameLabel, TDFonts.messageThreadNameFont());
            }
            TDTextView senderNameLabel = row.findViewById(R.id.common_row_name_sender_label);
            if (senderNameLabel != null) {
                TDFont.setFont(senderNameLabel, TDFonts.messageThreadSubLabelFont());
            }
        }

        JSONArray messageArray = getListArrayData(THREADS_LIST_KEY);
        JSONArray myInboxMessageArray = getListArrayData(MY_INBOX_KEY);

        markMessageAsReadInRawData(messageArray, "viewed");
        markMessageAsReadInRawData(myInboxMessageArray, "read");

        screenData = ApiInstance.data.reSaveScreen(screenData);
    }

    private JSONArray getListArrayData(String key) {
        Object listScreenObj = Misc.screenDataObject(screenData, key);
        if (listScreenObj instanceof JSONArray) {
            return (JSONArray) listScreenObj;
        }
        return recentDataArray;
    }

    private void markMessageAsReadInRawData(JSONArray messageArray, String viewedKey) {
        markAsRead(viewedKey, messageArray);

        markAsRead(viewedKey, recentDataArray);

        updateUnreadMessages();
    }

    private void markAsRead(String viewedKey, JSONArray messageArray) {
        if (messageArray != null) {
            for (int i = 0; i < messageArray.length(); i++) {
                JSONObject c = messageArray.optJSONObject(i);
                if (c != null && c.equals(selectedTDMessage.getRawData())) {
                    try {
                        c.put(viewedKey, true);
                    } catch (JSONException e) {
                        Logger.TDLogE(this, e.getMessage());
                    }
                    unreadMessages.remove(selectedTDMessage);
                }
            }
        }
    }

    private void markAsUnread(TDMessageV2 selectedTDMessage) {
        if (selectedTDMessage != null
                && !openMessageRoomId.equals(selectedTDMessage.getId())) {
            selectedTDMessage.setViewed(false);
            try {
                selectedTDMessage.getRawData().put("read", false);
            } catch (JSONException e) {
                Logger.TDLogE(this, e.getMessage());
            }
        }
    }

    private void onMessagingTypeTabChanged() {
        if (messagingTypeScf == null) {
            return;
        }
        if (isMyInboxSelected())  {
            if (paginationHelper != null) {
                paginationHelper.disablePagination();
            }
        } else {
            resetPagination();
        }
        JSONArray newDataArray = getListData();
        setResponseData(newDataArray);
    }

    private void resetPagination() {
        JSONObject pagination = getDefaultPagination();
        if (paginationHelper != null && pagination != null) {
            paginationHelper.resetPagination(pagination);
        }
    }

    /**
     * Selects the MY Inbox tab
     */
    public void selectVPCInboxTab() {
        if (!isMyInboxSelected() && messagingTypeScf != null) {
            messagingTypeScf.selectSegment(MY_INBOX_SEGMENT_VALUE);
        }
    }

    // region pubnub

    private void configurePubNub() {
        PubNubSettings settings = PubNubHelper.obtainPubNubSettings(screenData);
        if (settings == null) {
            return;
        }
        PubNubHelper.init(settings);
        subscribePubNubListener();
    }

    private void subscribePubNubListener() {
        if (pubNubListener != null) {
            return;
        }
        Action decryptionAction = PubNubHelper.obtainDecryptionAction(
                screenData, "websocket_refresh_room_action"
        );
        if (decryptionAction == null) {
            return;
        }
        pubNubListener = createPubNubListener(decryptionAction);
        PubNubHelper.addListener(pubNubListener);
    }

    private void unsubscribePubNubListener() {
        if (pubNubListener != null) {
            PubNubHelper.removeListener(pubNubListener);
        }
    }

    @NonNull
    private BasePubNubListener createPubNubListener(Action action) {
        return new DecryptedPubNubListener(
                new MessageDecryptManager(action, urlRequest)
        );
    }

    private class DecryptedPubNubListener extends BaseDecryptedPubNubListener
{

        public DecryptedPubNubListener(@NotNull MessageDecryptManager messageDecryptManager) {
            super(messageDecryptManager);
        }

        @Override
        public void onDecryptedMessageReceived(@NotNull JSONObject decryptedData) {
            TDMessageV2 message = new TDMessageV2(decryptedData);
            insertMessageRoom(message);
        }

        @Override
        public void onDecryptionError(@NotNull com.gardafen.members.sdk.api.Error error) {
            actionFailureCompletion(error);
        }
    }

    private void insertMessageRoom(TDMessageV2 message){
        removeNoMessagesView();
        int index = getNewMessagePosition();
        if (myInboxMessageList.contains(message)) {
            myInboxMessageList.remove(message);
            removeExistingRoom(message);
        }
        markAsUnread(message);
        insertNewRow(message, index);
        editAndSaveJson(message);
        updateUnreadMessages();
    }

    private int getNewMessagePosition() {
        for(int i = 0; i < screenItemsContainer.getChildCount(); i++){
            if (screenItemsContainer.getChildAt(i) instanceof MessageInboxCellView) {
                return i;
            }
        }
        return screenItemsContainer.getChildCount() - 1;
    }

    private void removeExistingRoom(TDMessageV2 message) {
        for (int i = 0; i < screenItemsContainer.getChildCount(); i++) {
            if (screenItemsContainer.getChildAt(i) instanceof MessageInboxCellView) {
                MessageInboxCellView existingRow = (MessageInboxCellView) screenItemsContainer.getChildAt(i);
                MessageInboxTableRowData trd = existingRow.getTableRowData();
                tableRows.remove(trd);
                if (trd.getTdMessageV2().getMessageRoomId() == message.getMessageRoomId()) {
                    // also removes the view that follows the row
                    screenItemsContainer.removeViewAt(screenItemsContainer.indexOfChild(existingRow) + 1);
                    screenItemsContainer.removeView(existingRow);
                    return;
                }
            }
        }
    }

    private void editAndSaveJson(TDMessageV2 message) {
        JSONArray listArrayData;
        if (message.isEmpty())  {
            listArrayData = new JSONArray();
            listArrayData.put(message.getRawData());
        } else {
            removeExistingRoomAndEmptyRoom(message);
            listArrayData = updateInboxWithNewRoom(message);
        }
        updateScreenData(listArrayData);
    }

    private JSONArray updateInboxWithNewRoom(TDMessageV2 message) {
        JSONArray listArrayData = getListArrayData(MY_INBOX_KEY);
        JSONArray rooms = new JSONArray();
        rooms.put(message.getRawData());
        addExistingRooms(listArrayData, rooms);
        return rooms;
    }

    private void addExistingRooms(JSONArray listArrayData, JSONArray rooms) {
        for (int i = 0; i < listArrayData.length(); i++) {
            JSONObject roomRaw = listArrayData.optJSONObject(i);
            rooms.put(roomRaw);
        }
    }

    private void removeExistingRoomAndEmptyRoom(TDMessageV2 message) {
        JSONArray listArrayData = getListArrayData(MY_INBOX_KEY);
        for (int i = 0; i < listArrayData.length(); i++) {
            JSONObject roomRaw = listArrayData.optJSONObject(i);
            TDMessageV2 room = new TDMessageV2(roomRaw);
            if (room.equals(message) || room.isEmpty()) {
                listArrayData.remove(i);
                break;
            }
        }
    }

    private void updateScreenData(JSONArray listArrayData) {
        Object screenDataObj = screenData.data.get("screen_data");
        if (screenDataObj instanceof JSONObject) {
            JSONObject screenDataJSON = (JSONObject)  screenDataObj;
            try {
                screenDataJSON.put(MY_INBOX_KEY, listArrayData);
            } catch (JSONException e) {
                Logger.TDLogE(this, e.getMessage());
            }
        }
        screenData = ApiInstance.data.reSaveScreen(screenData);
    }

    private void removeNoMessagesView() {
        if (myInboxMessageList.size() == 1 && myInboxMessageList.get(0).isEmpty()) {
            TDMessageV2 noMessages = myInboxMessageList.get(0);
            myInboxMessageList.remove(noMessages);
            removeExistingRoom(noMessages);
        }
    }

    // endregion

    // region pagination

    private void configurePagination() {
        JSONObject paginationJSON = getDefaultPagination();
        if (paginationJSON != null) {
            paginationHelper = new MessageListPaginationHelper(rootScrollView, this, screenItemsContainer, mainAct);
            paginationHelper.setPaginationJSON(paginationJSON);
        }
    }

    @Nullable
    private JSONObject getDefaultPagination() {
        Object paginationObj = Misc.screenDataObject(screenData, "pagination");
        if (paginationObj instanceof JSONObject) {
            return (JSONObject) paginationObj;
        }
        return null;
    }

    @Override
    public void onLoadMore(@NotNull JSONObject body) {
        if (isPaginationRequested) {
            return;
        }
        Object fetchActionObj = Misc.screenDataObject(
                screenData, "fetch_action"
        );
        if (fetchActionObj instanceof JSONObject) {
            Action fetchAction = ScreenParser.parseAction((JSONObject) fetchActionObj);
            fetchAction.data = body;
            handleAction(fetchAction, null);
            isPaginationRequested = true;
        }
    }

    private void handlePaginationResponse(@Nullable JSONArray roomsJSON) {
        if (roomsJSON == null) {
            return;
        }
        for (int i = 0; i < roomsJSON.length(); i++) {
            try {
                TDMessageV2 thread = new TDMessageV2((JSONObject) roomsJSON.get(i));
                insertNewRow(thread, screenItemsContainer.getChildCount() - 1);
            } catch (JSONException e) {
                Logger.TDLogE(this, e.getMessage());
            }
        }

        isPaginationRequested = false;
    }

    private void insertNewRow(TDMessageV2 thread, int index) {
        MessageInboxTableRowData row = createMessageInboxTRD(thread, index);
        myInboxMessageList.add(thread);
        createRowCellView(null, index, row);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (paginationHelper != null) {
            paginationHelper.dispose();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        unsubscribePubNubListener();
    }

    @Override
    public void onActivityDestroyed() {
        super.onActivityDestroyed();
        unsubscribePubNubListener();
    }
    //endregion

    @Override
    public boolean isRecentData() {
        return false;
    }
}
