/*
 * Holds the session for the whole process: server settings, access token, user, products and each
 * vehicle's data item by UIN. initialize fetches the three resources on a worker thread and blocks
 * its caller until they arrive, rethrowing any failure. The fields are replaced only after every
 * fetch succeeds, so a failed load leaves the previous state. defaultInitialize resets everything,
 * and registerObserver links each data item to the map so that its updates reach the markers.
 */
package mobile.techglobal.trackpro;

import android.app.Application;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Observer;

import mobile.techglobal.trackpro.configuration.Settings;
import mobile.techglobal.trackpro.helpers.WebClient;
import mobile.techglobal.trackpro.models.DataItemViewModel;
import mobile.techglobal.trackpro.models.Product;
import mobile.techglobal.trackpro.models.User;
import mobile.techglobal.trackpro.models.VehicleStatus;

/**
 * The logged-in account and its vehicles, shared by every screen.
 */
public class TrackProApplication extends Application {
    public Settings Settings;
    public String AccessToken;
    public User CurrentUser;
    /**
     * The vehicle selected across screens; a reload keeps it when its UIN is still present.
     */
    public DataItemViewModel CurrentItem;
    public ArrayList<Product> Products = new ArrayList<>();
    /**
     * Keyed by product UIN; screens look vehicles up here and get null for an unknown UIN.
     */
    public HashMap<String, DataItemViewModel> DataItems = new HashMap<>();
    /**
     * Last known address per UIN, only for items that had one.
     */
    public HashMap<String, String> Addesses = new HashMap<>();
    public HashMap<String, VehicleStatus> TrackerState = new HashMap<>();
    public String SelectedUsername;
    /**
     * The advertise tab is shown only when this is set.
     */
    public Object Advertise;
    public boolean wasInBackground = false;

    /**
     * Loads the user, the products and the data items of the account. The calls run on a worker
     * thread, as Android wants, and this returns once they are done.
     */
    public void initialize(Settings settings, String token) throws Exception {
        // A one-slot array lets the lambda hand its exception back to the calling thread.
        Exception[] failure = new Exception[1];
        Thread loader = new Thread(() -> {
            try {
                load(settings, token);
            } catch (Exception e) {
                failure[0] = e;
            }
        });
        loader.start();
        // join blocks the caller until the load finishes, so the data is in place when initialize
        // returns.
        loader.join();
        if (failure[0] != null) throw failure[0];
    }

    private void load(Settings settings, String token) throws Exception {
        WebClient client = new WebClient(settings.ServerAddress);
        String home = settings.ApiArea + "/Home/";
        User user = WebClient.gson().fromJson(client.get(home + "GetUserInfo", token), User.class);
        List<Product> products = WebClient.fromJson(client.get(home + "GetProducts", token), Product.class);
        List<DataItemViewModel> items = WebClient.fromJson(client.get(home + "GetDataItems", token), DataItemViewModel.class);
        // A null result from any call aborts the load before any field changes.
        if (user == null || products == null || items == null) throw new IllegalStateException("No account data from " + settings.ServerAddress);

        HashMap<String, DataItemViewModel> dataItems = new HashMap<>();
        HashMap<String, String> addresses = new HashMap<>();
        // Items are keyed by their product's UIN; a later item with the same UIN replaces an
        // earlier one.
        for (DataItemViewModel item : items) {
            dataItems.put(item.Product.gp_uin, item);
            if (item.GpsReport != null && item.GpsReport.Address != null) addresses.put(item.Product.gp_uin, item.GpsReport.Address);
        }
        Settings = settings;
        AccessToken = token;
        CurrentUser = user;
        Products = new ArrayList<>(products);
        DataItems = dataItems;
        Addesses = addresses;
        // If the current item's UIN is in the new data, the fresh item replaces it; otherwise the
        // first item is chosen, or null when there are none.
        CurrentItem = CurrentItem != null && dataItems.containsKey(CurrentItem.Product.gp_uin)
                ? dataItems.get(CurrentItem.Product.gp_uin)
                : items.isEmpty() ? null : items.get(0);
    }

    /**
     * Forgets the account, as a logout does.
     */
    public void defaultInitialize() {
        Settings = new Settings("", "", "", false);
        AccessToken = null;
        CurrentUser = null;
        CurrentItem = null;
        SelectedUsername = null;
        Products = new ArrayList<>();
        DataItems = new HashMap<>();
        Addesses = new HashMap<>();
        TrackerState = new HashMap<>();
    }

    /**
     * The map hears of every vehicle's moves.
     */
    public void registerObserver(TrackingFragment fragment) {
        // Deleting and then adding leaves exactly one registration of the fragment per item.
        for (DataItemViewModel item : DataItems.values()) {
            item.deleteObserver(fragment);
            item.addObserver(fragment);
        }
    }

    public void registerObserverOneItem(Observer observer, DataItemViewModel item) {
        item.deleteObserver(observer);
        item.addObserver(observer);
    }
}
