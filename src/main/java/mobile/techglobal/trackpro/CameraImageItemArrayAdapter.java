/*
 * Image form of the grid adapter: it shows four-column thumbnails and opens a full-screen
 * swipeable viewer on a tap. The constructor starts a background fetch of up to 10000 image
 * records for the product and keeps them in _items. onItemClicked finds the tapped file in that
 * list and opens the viewer there, so swiping moves through every fetched image, not only the day
 * shown. Thumbnail and full-image URLs are both built from the last path segment of FileName, on
 * port 8000 of the configured server.
 */
package mobile.techglobal.trackpro;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.squareup.picasso.Picasso;
import com.stfalcon.imageviewer.StfalconImageViewer;
import com.stfalcon.imageviewer.loader.ImageLoader;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import mobile.techglobal.trackpro.helpers.CammelCaseFieldNamingStrategy;
import mobile.techglobal.trackpro.helpers.WebClient;
import mobile.techglobal.trackpro.models.GroupMediaInfo;
import mobile.techglobal.trackpro.models.MediaInfo;
import mobile.techglobal.trackpro.models.Product;

public class CameraImageItemArrayAdapter extends CameraFileItemArrayAdapterBase {
    /**
     * Stays null until the fetch delivers, and taps before then are ignored.
     */
    private List<MediaInfo> _items = null;

    public CameraImageItemArrayAdapter(Activity context, int resource, ArrayList<GroupMediaInfo> objects) {
        // MediaType 0 selects thumbnails in four columns with no play icon.
        super(context, resource, objects, 0);

        Observable<List<MediaInfo>> observable = Observable.create(new ObservableOnSubscribe<List<MediaInfo>>() {
            @Override
            public void subscribe(ObservableEmitter<List<MediaInfo>> emitter) throws Exception {
                List<MediaInfo> mediaInfos = new ArrayList<>();
                try {
                    // Unlike the day query, this request has no date range, so the list spans all
                    // days.
                    String url = String.format("ImagesInfo/%s?pageSize=%s",
                            _app.CurrentItem.Product.gp_uin,
                            10000);
                    String json = new WebClient(_app.Settings.ServerAddress + ":8000").get(url, _app.AccessToken);
                    Type listType = new TypeToken<List<MediaInfo>>() {
                    }.getType();
                    GsonBuilder gsonBuilder = new GsonBuilder()
                            .setFieldNamingStrategy(new CammelCaseFieldNamingStrategy())
                            .setDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                    Gson gson = gsonBuilder.create();
                    mediaInfos = gson.fromJson(json, listType);
                } catch (Exception e) {
                    // On failure the empty list is still emitted, so taps are ignored. A null
                    // parse result instead ends in onError, which leaves _items null.
                    e.printStackTrace();
                }
                emitter.onNext(mediaInfos);
                emitter.onComplete();
            }
        });
        DisposableObserver<List<MediaInfo>> observer = new DisposableObserver<List<MediaInfo>>() {
            @Override
            public void onNext(List<MediaInfo> value) {
                // Delivered on the main thread, where taps also read _items.
                _items = value;
            }

            @Override
            public void onError(Throwable e) {

            }

            @Override
            public void onComplete() {

            }
        };
        observable
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(observer);
    }

    @Override
    public void onItemClicked(View view) {
        if (_items == null || _items.size() == 0) {
            return;
        }

        // Matches on FileName, because the tapped MediaInfo comes from a separate request and may
        // be a different object.
        MediaInfo item = (MediaInfo) view.getTag();
        // Stays -1 if the tapped file is not in the fetched list; the tap is then ignored.
        int position = -1;
        for (int i = 0; i < _items.size(); i++) {
            MediaInfo mi = _items.get(i);
            if (mi.FileName.equals(item.FileName)) {
                position = i;
                break;
            }
        }
        if (position == -1) {
            return;
        }
        // The viewer pages through all of _items, starting at the tapped file.
        StfalconImageViewer.Builder<MediaInfo> viewer = new StfalconImageViewer.Builder<>(
                this.context,
                _items,
                new ImageLoader<MediaInfo>() {
                    @Override
                    public void loadImage(ImageView imageView, MediaInfo image) {
                        // For example, "a/b/c.jpg" gives "c.jpg", while a name without '/' gives
                        // -1 + 1 = 0 and is used whole.
                        int endIndex = image.FileName.lastIndexOf('/');
                        String fileName = image.FileName.substring(endIndex + 1);
                        String url = String.format("http://%s:8000/Images/%s/%s",
                                _app.Settings.ServerAddress,
                                _app.CurrentItem.Product.gp_uin,
                                fileName);
                        Picasso.get()
                                .load(url)
                                .into(imageView);
                    }
                });
        viewer.withStartPosition(position).show();
    }

    @Override
    protected String getThumbnailUri(TrackProApplication _app, Product product, MediaInfo item) {
        // Uses the same name rule as the viewer but the ImageThumbnails path, and takes the
        // product from the argument rather than from _app.
        int endIndex = item.FileName.lastIndexOf('/');
        String fileName = item.FileName.substring(endIndex + 1);
        return String.format("http://%s:8000/ImageThumbnails/%s/%s",
                _app.Settings.ServerAddress,
                product.gp_uin,
                fileName);
    }
}
