/*
 * Shows the vehicle states of one status category and keeps one static summary of states, grouped
 * by status code, that every instance shares. On resume it either fetches or redraws from the
 * summary. It fetches for a new user, for a changed selected username, or when the last refresh is
 * over 30 seconds old. fetchData downloads the states on an IO thread and keeps only vehicles
 * whose uin matches an entry in the application's Products. It then rebuilds stateSummary, redraws
 * the list and the parent ListFragment header, and calls updateAddress to fill the adapter's
 * static address map. The static _loading flag and _lastRefreshTime let an instance resumed during
 * another fetch wait for that fetch instead of starting its own.
 */
package mobile.techglobal.trackpro;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import mobile.techglobal.trackpro.constant.VehicleStatus;
import mobile.techglobal.trackpro.helpers.CammelCaseFieldNamingStrategy;
import mobile.techglobal.trackpro.helpers.WebClient;
import mobile.techglobal.trackpro.models.ProductState;
import mobile.techglobal.trackpro.models.ProductStateSummary;

import org.jsoup.helper.StringUtil;

public class AllFragment
        extends FragmentBase
{
    TrackProApplication _app;
    SwipeRefreshLayout _pullToRefresh;
    /**
     * Keyed by VehicleStatus code, with one list for each of the seven codes, so loadListView
     * finds a list for any tab type even before the first fetch; after a fetch the Any list is the
     * six other lists joined.
     */
    public static HashMap<Integer, List<ProductState>> stateSummary = new HashMap<Integer, List<ProductState>>() {
        {
            put(VehicleStatus.Any.code, new ArrayList<ProductState>());
            put(VehicleStatus.Moving.code, new ArrayList<ProductState>());
            put(VehicleStatus.Staying.code, new ArrayList<ProductState>());
            put(VehicleStatus.NoSignal.code, new ArrayList<ProductState>());
            put(VehicleStatus.NoGps.code, new ArrayList<ProductState>());
            put(VehicleStatus.NotActivated.code, new ArrayList<ProductState>());
            put(VehicleStatus.Expired.code, new ArrayList<ProductState>());
        }
    };

    public ProductStateArrayAdapter _adapter = null;
    private ListView _lvproduct = null;
    int _fmType = 0;

    /**
     * Volatile because the waiting thread started in onResume polls it while the main-thread
     * observer clears it.
     */
    static volatile boolean _loading = false;
    private static Object _lock = new Object();
    static long _lastRefreshTime = System.currentTimeMillis();
    ListFragment _listFm;

    /**
     * Resets the static currentUserId to empty and the shared summary to empty lists. Unless
     * another instance sets currentUserId first, the next onResume then takes one of its first two
     * branches and fetches.
     */
    public AllFragment(ListFragment fm) {
        this._listFm = fm;

        currentUserId = "";
        stateSummary = new HashMap<Integer, List<ProductState>>() {
            {
                put(VehicleStatus.Any.code, new ArrayList<ProductState>());
                put(VehicleStatus.Moving.code, new ArrayList<ProductState>());
                put(VehicleStatus.Staying.code, new ArrayList<ProductState>());
                put(VehicleStatus.NoSignal.code, new ArrayList<ProductState>());
                put(VehicleStatus.NoGps.code, new ArrayList<ProductState>());
                put(VehicleStatus.NotActivated.code, new ArrayList<ProductState>());
                put(VehicleStatus.Expired.code, new ArrayList<ProductState>());
            }
        };
    }

    /**
     * Android recreates fragments through the no-argument constructor; in that case _listFm is
     * taken from the parent fragment in onCreateView.
     */
    public AllFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.all_fragment, parent, false);

        _app = (TrackProApplication) getActivity().getApplication();
        // The parent must be a ListFragment, or this cast throws ClassCastException.
        if (_listFm == null)
            _listFm = (ListFragment) getParentFragment();
        _lvproduct = (ListView) v.findViewById(R.id.lv_products);

        _pullToRefresh = (SwipeRefreshLayout) v.findViewById(R.id.pullToRefresh);
        // A swipe calls fetchData directly, so the 30-second rule in onResume does not limit
        // manual refreshes.
        _pullToRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshData();
            }
        });
        return v;
    }

    private void refreshData() {
        fetchData();
    }

    //region fetchdata
    public static String currentUserId;

    /**
     * Runs the request and parsing in subscribe on an IO thread; the observer below then applies
     * the result on the main thread.
     */
    private void fetchData() {
        Observable<ProductStateSummary> observable = Observable.create(new ObservableOnSubscribe<ProductStateSummary>() {
            @Override
            public void subscribe(ObservableEmitter<ProductStateSummary> emitter) throws Exception {
                ProductStateSummary all = new ProductStateSummary();
                try {
                    WebClient httpClient = new WebClient(_app.Settings.ServerAddress);
                    // A blank currentUserId falls back to the logged-in user's gu_userid, so the
                    // query always names some user.
                    String api = String.format("apiv1/home/GetVehicleState?username=%s", StringUtil.isBlank(currentUserId) ? _app.CurrentUser.gu_userid : currentUserId);
                    String data = httpClient.get(api, _app.AccessToken);

                    // Field names go through the camel-case strategy, and dates parse from the
                    // fixed pattern with no zone or fraction.
                    Gson gson = new GsonBuilder()
                            .setFieldNamingStrategy(new CammelCaseFieldNamingStrategy())
                            .setDateFormat("yyyy-MM-dd'T'HH:mm:ss").create();


                    java.lang.reflect.Type type = new TypeToken<ProductStateSummary>() {
                    }.getType();
                    all = gson.fromJson(data, type);
                } catch (Exception e) {
                    e.printStackTrace();
                    // A failed fetch keeps the previous summary: the observer's onError ends it.
                    emitter.onError(e);
                    return;
                }
                // Reached only when parsing did not throw; the catch above returns first.
                emitter.onNext(all);
                emitter.onComplete();
            }
        });

        DisposableObserver<ProductStateSummary> observer = new DisposableObserver<ProductStateSummary>() {
            @Override
            public void onNext(ProductStateSummary all) {
                // A null result or an empty Products list leaves stateSummary as it was, but the
                // lines after this block still stop the spinner, clear _loading and stamp the
                // time.
                if (all != null && !_app.Products.isEmpty()) {
                    // A new map replaces the shared one rather than clearing it, so lists already
                    // handed out are not changed.
                    stateSummary = new HashMap<>();
                    List<ProductState> items = new ArrayList<>();
                    for (ProductState m : all.moving) {
                        // Keeps only states whose uin equals some product's gp_uin. For example,
                        // with Products holding A and B and moving holding A and C, the Moving
                        // list gets A only.
                        if (_app.Products.stream().anyMatch(e -> e.gp_uin.equals(m.uin)))
                            items.add(m);
                    }
                    stateSummary.put(VehicleStatus.Moving.code, items);

                    items = new ArrayList<>();
                    for (ProductState m : all.staying) {
                        if (_app.Products.stream().anyMatch(e -> e.gp_uin.equals(m.uin)))
                            items.add(m);
                    }
                    stateSummary.put(VehicleStatus.Staying.code, items);

                    items = new ArrayList<>();
                    for (ProductState m : all.noSignal) {
                        if (_app.Products.stream().anyMatch(e -> e.gp_uin.equals(m.uin)))
                            items.add(m);
                    }
                    stateSummary.put(VehicleStatus.NoSignal.code, items);

                    items = new ArrayList<>();
                    for (ProductState m : all.noGps) {
                        if (_app.Products.stream().anyMatch(e -> e.gp_uin.equals(m.uin)))
                            items.add(m);
                    }
                    stateSummary.put(VehicleStatus.NoGps.code, items);

                    items = new ArrayList<>();
                    for (ProductState m : all.notActivated) {
                        if (_app.Products.stream().anyMatch(e -> e.gp_uin.equals(m.uin)))
                            items.add(m);
                    }
                    stateSummary.put(VehicleStatus.NotActivated.code, items);

                    items = new ArrayList<>();
                    for (ProductState m : all.expired) {
                        if (_app.Products.stream().anyMatch(e -> e.gp_uin.equals(m.uin)))
                            items.add(m);
                    }
                    stateSummary.put(VehicleStatus.Expired.code, items);

                    // Any is built from the filtered lists in the order Moving, Staying, NoSignal,
                    // NoGps, NotActivated, Expired, which is the order rows appear in the Any tab.
                    items = new ArrayList<>(stateSummary.get(VehicleStatus.Moving.code));
                    items.addAll(stateSummary.get(VehicleStatus.Staying.code));
                    items.addAll(stateSummary.get(VehicleStatus.NoSignal.code));
                    items.addAll(stateSummary.get(VehicleStatus.NoGps.code));
                    items.addAll(stateSummary.get(VehicleStatus.NotActivated.code));
                    items.addAll(stateSummary.get(VehicleStatus.Expired.code));

                    stateSummary.put(VehicleStatus.Any.code, items);
                    loadListView(_fmType);

                    if (_listFm != null)
                        _listFm.updateHeader(stateSummary);

                    _pullToRefresh.setRefreshing(false);
                    // Addresses are fetched only after a successful, non-empty update.
                    updateAddress();
                }
                _pullToRefresh.setRefreshing(false);
                _loading = false;
                _lastRefreshTime = System.currentTimeMillis();
            }

            @Override
            public void onError(Throwable e) {
                // The time is stamped on failure too, so after a failed fetch onResume redraws the
                // cached summary for the next 30 seconds.
                _loading = false;
                _pullToRefresh.setRefreshing(false);
                _lastRefreshTime = System.currentTimeMillis();
            }

            @Override
            public void onComplete() {
            }
        };

        // subscribeOn puts the network call on an IO thread, and observeOn delivers results on the
        // main thread, where the observer may touch views.
        observable.observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.io()).subscribe(observer);
    }

    /**
     * Fetches a string-to-string map of addresses for the same user as fetchData and, on success,
     * stores it and refreshes the current adapter.
     */
    final void updateAddress() {
        Observable<HashMap<String, String>> observable = Observable.create(new ObservableOnSubscribe<HashMap<String, String>>() {
            @Override
            public void subscribe(ObservableEmitter<HashMap<String, String>> emitter) throws Exception {
                HashMap<String, String> addresses = new HashMap<String, String>();
                try {
                    WebClient httpClient = new WebClient(_app.Settings.ServerAddress);
                    String api = String.format("apiv1/home/GetDeviceAddresses?username=%s"
                            , StringUtil.isBlank(currentUserId) ? _app.CurrentUser.gu_userid : currentUserId);

                    String data = httpClient.get(api, _app.AccessToken);

                    Gson gson = new GsonBuilder()
                            .setFieldNamingStrategy(new CammelCaseFieldNamingStrategy())
                            .setDateFormat("yyyy-MM-dd'T'HH:mm:ss").create();


                    java.lang.reflect.Type type = new TypeToken<HashMap<String, String>>() {
                    }.getType();
                    addresses = gson.fromJson(data, type);
                } catch (Exception e) {
                    e.printStackTrace();
                    emitter.onError(e);
                    return;
                }
                emitter.onNext(addresses);
                emitter.onComplete();
            }
        });

        DisposableObserver<HashMap<String, String>> observer = new DisposableObserver<HashMap<String, String>>() {
            @Override
            public void onNext(HashMap<String, String> addresses) {
                if (addresses != null) {
                    // Stored on the adapter class, not the instance, so it outlives the adapter
                    // that the next loadListView replaces.
                    ProductStateArrayAdapter.address = addresses;

                    if (_adapter != null)
                        _adapter.notifyDataSetChanged();
                }
            }

            // A failed address fetch keeps whatever addresses were stored before.
            @Override
            public void onError(Throwable e) {

            }

            @Override
            public void onComplete() {
            }
        };

        observable.observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.io()).subscribe(observer);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The type argument picks the summary list to show; if no arguments were set, getArguments
        // returns null and this throws.
        _fmType = getArguments().getInt("type");

        // First visit with no selected user: take the logged-in user's id, or Settings.Username
        // when there is no current user, or empty when Settings is also null.
        if (StringUtil.isBlank(_app.SelectedUsername) && StringUtil.isBlank(currentUserId)) {
            currentUserId = _app.CurrentUser == null ? (_app.Settings == null ? "" : _app.Settings.Username) : _app.CurrentUser.gu_userid;
            _loading = true;
            _pullToRefresh.setRefreshing(true);
            refreshData();
        } else if (!StringUtil.isBlank(_app.SelectedUsername) && !_app.SelectedUsername.equals(currentUserId)) {
            currentUserId = _app.SelectedUsername;
            _loading = true;
            _pullToRefresh.setRefreshing(true);
            refreshData();
        } else if (!_loading) {
            // 30 * 1000 is 30000 ms. For example, a resume 20000 ms after the last refresh redraws
            // from the cache, while one 31000 ms after fetches again.
            if (System.currentTimeMillis() > _lastRefreshTime + 30 * 1000) {
                _loading = true;
                _pullToRefresh.setRefreshing(true);
                refreshData();
            } else {
                loadListView(_fmType);
                _listFm.updateHeader(stateSummary);
            }
        } else {
            // Another fetch is running: a background thread polls _loading every 50 ms and, once
            // it clears, redraws on the UI thread from the summary that fetch produced.
            Thread oThread = new Thread();
            Runnable oRunnable = () -> {
                while (_loading) {
                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                // A fragment taken off its screen meanwhile has nothing to redraw.
                Activity activity = getActivity();
                if (activity == null)
                    return;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        loadListView(_fmType);
                        _listFm.updateHeader(stateSummary);
                    }
                });
                oThread.interrupt();
            };
            Thread t = new Thread(oRunnable);
            t.start();
        }
    }
    //endregion

    //region load listview
    final void loadListView(int fmType) {
        // Returns without touching the list when fmType has no entry, for example a code that is
        // not among the seven statuses.
        if (stateSummary == null ||
                (stateSummary != null && stateSummary.get(fmType) == null))
            return;

        List<ProductState> filtered = new ArrayList<>();
        // Filters against Products again at draw time, so vehicles removed from Products since the
        // fetch are not shown.
        for (ProductState m : stateSummary.get(fmType)) {
            if (_app.Products.stream().anyMatch(e -> e.gp_uin.equals(m.uin)))
                filtered.add(m);
        }

        // A new adapter is built on each call and becomes _adapter, which updateAddress notifies.
        _adapter = new ProductStateArrayAdapter(getActivity(), R.layout.custom_item_layout, filtered);
        _lvproduct.setAdapter(_adapter);
    }
    //endregion
}
