/*
 * Shows a swipeable three-page gallery of images with captions, and a dialog of five in-app
 * purchase buttons. On creation, a background task builds the page list from string resources;
 * then, on the UI thread, it sets up the image loader, the pager adapter and the circle indicator.
 * Tapping the toolbar title opens the purchase dialog. That dialog creates a new billing helper,
 * starts its setup and, once setup succeeds, queries the inventory. Both finished purchases and
 * the restart button end in an inventory query, and each query consumes at most one owned item,
 * checked in a fixed order of the five product ids.
 */
package ixsaza.airomem.main;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import ixsaza.airomem.R;
import ixsaza.airomem.galery.CirclePageIndicator;
import ixsaza.airomem.galery.PageIndicator;
import ixsaza.airomem.utils.IabHelper;
import ixsaza.airomem.utils.IabResult;
import ixsaza.airomem.utils.Inventory;
import ixsaza.airomem.utils.Purchase;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {

    //---------------------------Toolbar---------------------
    Toolbar toolbar;
    /**
     * Custom title view inside the toolbar; its click listener opens the purchase dialog, and the
     * built-in title is hidden so only this view shows.
     */
    TextView toolbar_title;

    //------------------Galeria--------
    static String THUMBNAIL = "imagen";
    /**
     * Created in onPreExecute and dismissed at the end of onPostExecute, after the pager and
     * indicator are wired.
     */
    ProgressDialog mProgressDialog;
    /**
     * Assigned in onPostExecute before the adapter is set, because instantiateItem calls
     * displayImage on it for every page it builds.
     */
    private ImageLoader imageLoader;
    /**
     * Display options shared by every displayImage call: a drawable for an empty URI, disc caching
     * and sub-sampled decoding.
     */
    private DisplayImageOptions options;
    private ViewPager pager;

    JSONObject jsonobject;
    JSONArray jsonarray;

    /**
     * Page maps built by cargarFotos off the UI thread; each map holds id_imagen, url_imagen and
     * texto, and the adapter reads only the last two.
     */
    ArrayList<HashMap<String, String>> arraylist;
    ArrayList<HashMap<String, String>> arrayListtexto;
    HashMap<String, String> resultp = new HashMap<String, String>();

    int aux;
    //------------------Galeria--------

    DetailOnPageChangeListener listener;
    Button btnZoom;

    /**
     * Written by the DownloadJSON constructor and read in doInBackground, so constructing another
     * task overwrites the value the previous one will use.
     */
    String idGlobal;

    /**
     * Keeps the index of the last selected page; it stays 0 until a selection is reported.
     */
    public class DetailOnPageChangeListener extends ViewPager.SimpleOnPageChangeListener {

        private int currentPage;

        @Override
        public void onPageSelected(int position) {
            currentPage = position;
        }

        public int getCurrentPage() {
            return currentPage;
        }

    }


    /**
     * Loads the gallery in three phases: onPreExecute shows the progress dialog on the UI thread,
     * doInBackground fills arraylist off the UI thread, and onPostExecute builds the pager from it
     * back on the UI thread.
     */
    public class DownloadJSON extends AsyncTask<Void, Void, Void> {
        private boolean zoomIn = true;

        public DownloadJSON(String Id) {
            idGlobal=Id;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Create a progressdialog
            mProgressDialog = new ProgressDialog(MainActivity.this);
            // Set progressdialog title
            mProgressDialog.setTitle("Mejora tu memoria");
            // Set progressdialog message
            mProgressDialog.setMessage("Cargando ...");
            mProgressDialog.setIndeterminate(false);
            // Show progressdialog
            mProgressDialog.show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Only reads string resources and fills arraylist; no view is touched here because
            // this runs off the UI thread.
            cargarFotos(idGlobal);
            return null;
        }
        @Override
        protected void onPostExecute(Void result) {
            // The shared loader is initialised with the library's default configuration for this
            // activity before the adapter can request any image.
            imageLoader = ImageLoader.getInstance();
            imageLoader.init(ImageLoaderConfiguration
                    .createDefault(MainActivity.this));


            // An empty URI falls back to the launcher icon; IN_SAMPLE_INT decodes each image at an
            // integer sample size to limit memory.
            options = new DisplayImageOptions.Builder()
                    .showImageForEmptyUri(R.drawable.ic_launcher)
                    .cacheOnDisc()
                    .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                    .build();

            pager = (ViewPager) findViewById(R.id.pagerGaleria);
            // The adapter copies URLs and captions out of arraylist when it is constructed, so the
            // list must already be filled, which doInBackground has done before this runs.
            pager.setAdapter(new ImagePagerAdapter(arraylist));

            // The view is cast to CirclePageIndicator and used through the PageIndicator
            // interface; the listener below is registered on the indicator, not directly on the
            // pager.
            PageIndicator mIndicator = (CirclePageIndicator) findViewById(R.id.indicatorGaleria);

            mIndicator.setViewPager(pager);
            listener = new DetailOnPageChangeListener();
            mIndicator.setOnPageChangeListener(listener);
            // Close the progressdialog
            mProgressDialog.dismiss();
        }

        /**
         * Builds three page maps from the string resources imagen_paso1 to imagen_paso3 and paso1
         * to paso3, with ids "1", "2" and "3"; a new map is allocated for each page so the list
         * holds three distinct entries.
         */
        public void cargarFotos(String id) {
            arraylist = new ArrayList<>();
            HashMap<String, String> resultp = new HashMap<>();
            resultp.put("id_imagen", Integer.toString(1));// id y las propiedades de las imagenes
            resultp.put("url_imagen", MainActivity.this.getResources().getString(R.string.imagen_paso1));
            resultp.put("texto", MainActivity.this.getResources().getString(R.string.paso1));// SE ASIGNA EL TEXTO AL ARRAY DE LA IMAGEN
            arraylist.add(resultp);

             resultp = new HashMap<>();
            resultp.put("id_imagen", Integer.toString(2));// id y las propiedades de las imagenes
            resultp.put("url_imagen", MainActivity.this.getResources().getString(R.string.imagen_paso2));
            resultp.put("texto", MainActivity.this.getResources().getString(R.string.paso2));// SE ASIGNA EL TEXTO AL ARRAY DE LA IMAGEN
            arraylist.add(resultp);

            resultp = new HashMap<>();
            resultp.put("id_imagen", Integer.toString(3));// id y las propiedades de las imagenes
            resultp.put("url_imagen", MainActivity.this.getResources().getString(R.string.imagen_paso3));
            resultp.put("texto", MainActivity.this.getResources().getString(R.string.paso3));// SE ASIGNA EL TEXTO AL ARRAY DE LA IMAGEN
            arraylist.add(resultp);


        }

    }

    /**
     * Turns the page list into pager pages: each page is an inflated item_pager_image layout
     * holding one image and one caption, and that layout view is itself the key object handed back
     * to the pager.
     */
    public class ImagePagerAdapter extends PagerAdapter {

        private String[] images;
        private String[] textos;
        private LayoutInflater inflater;


        /**
         * Copies url_imagen and texto from each map into two parallel arrays of equal length, so
         * index i in both belongs to page i. An empty list gives a pager with no pages; a map that
         * lacks a key leaves null at that index.
         */
        ImagePagerAdapter(ArrayList<HashMap<String, String>> foto) {

            String[] urlimagen = new String[foto.size()];
            String[] texto = new String[foto.size()];

            for (int i = 0; i < foto.size(); i++) {
                urlimagen[i] = foto.get(i).get("url_imagen");
                texto[i] = foto.get(i).get("texto");//NOS TRAEMOS EL TEXTO PARA LA FOTO
            }

            //---------IMAGEN-----
            images = urlimagen;
            //---------CUADRO DE TEXTOOO-----

            textos = texto;//igualamos nuestro textos al texto string auxiliar
            inflater = (LayoutInflater) MainActivity.this
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        }

        /**
         * Removes the same view that instantiateItem added and returned for this position.
         */
        @Override
        public void destroyItem(View container, int position, Object object) {
            ((ViewPager) container).removeView((View) object);
        }

        @Override
        public void finishUpdate(View container) {
        }

        @Override
        public int getCount() {
            // Page count is the number of URLs; textos always has the same length because both
            // arrays are filled in one loop.
            return images.length;
        }

        @Override
        public Object instantiateItem(View view, final int position) {
            // Inflated with no parent; it is attached to the pager at the end of this method with
            // addView at index 0.
            View imageLayout = inflater.inflate(R.layout.item_pager_image, null);
            final ImageView imageView = (ImageView) imageLayout
                    .findViewById(R.id.image);
            final TextView texto = (TextView) imageLayout
                    .findViewById(R.id.texto);

            final ProgressBar spinner = (ProgressBar) imageLayout
                    .findViewById(R.id.loading);

            // The caption is wrapped in cite and strong tags and parsed as HTML, so any markup
            // inside the resource string is interpreted too; a caption A becomes
            // <cite><strong>A</strong></cite>.
            texto.setText(Html.fromHtml("<cite><strong>" + textos[position] + "</strong></cite>"));
            // Loading is asynchronous, and the listener drives the spinner: shown when loading
            // starts, hidden on failure, where a delete icon replaces the image, or on completion,
            // where a fade-in animation runs.
            imageLoader.displayImage(images[position], imageView, options,
                    new ImageLoadingListener() {
                        @Override
                        public void onLoadingStarted(String imageUri, View view) {
                            spinner.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                            spinner.setVisibility(View.GONE);
                            imageView.setImageResource(android.R.drawable.ic_delete);

                        }

                        @Override
                        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                            spinner.setVisibility(View.GONE);

                            Animation anim = AnimationUtils.loadAnimation(
                                    MainActivity.this, android.R.anim.fade_in);
                            imageView.setAnimation(anim);
                            anim.start();
                        }

                        @Override
                        public void onLoadingCancelled(String imageUri, View view) {
                        }
                    });

            ((ViewPager) view).addView(imageLayout, 0);
            return imageLayout;
        }
//--------------------------------------------------------------------------------

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Matches because instantiateItem returns the page view itself as the key object.
            return view.equals(object);
        }

        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {
        }

        @Override
        public Parcelable saveState() {
            // The adapter contributes no saved state, which matches restoreState ignoring what it
            // receives.
            return null;
        }

        @Override
        public void startUpdate(View container) {
        }

    }


    int contador=0;

    /**
     * Product ids for the five purchase options; the inventory listener checks them in this order,
     * and the purchase listener compares against the same literal strings.
     */
    public static final String ITEM_h50 =  "ixsaza.airomem.airomem50";
    public static final String ITEM_100 =  "ixsaza.airomem.airomem100";
    public static final String ITEM_145 =  "ixsaza.airomem.airomem145";
    public static final String ITEM_150 =  "ixsaza.airomem.airomem150";
    public static final String ITEM_500 =  "ixsaza.airomem.airomem500";

    Button horoscopo50;
    Button horoscopo100;
    Button horoscopo145;
    Button horoscopo150;
    Button horoscopo500;

    Button cerrar;
    Button reiniciar;

    /**
     * Kept in a field so the close and restart buttons can cancel the dialog.
     */
    AlertDialog alert_listado;

    /**
     * Set to 1 through 5 by the five purchase buttons, in the same order as the product ids.
     */
    int pago=0;

    private static final String TAG = "InAppBilling";

    // The helper object
    public IabHelper mHelper;

    /**
     * Builds and shows the purchase dialog and binds its buttons. Each call also replaces mHelper
     * with a new billing helper and starts its asynchronous setup.
     */
    public void launch_pay(){
        LayoutInflater layoutInflaterAndroid = LayoutInflater.from(MainActivity.this);
        View promptView = layoutInflaterAndroid.inflate(R.layout.botones_pago, null);

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(MainActivity.this);
        alertDialogBuilder.setView(promptView);
        horoscopo50=(Button)promptView.findViewById(R.id.horoscopo50);
        horoscopo100=(Button)promptView.findViewById(R.id.horoscopo100);
        horoscopo145=(Button)promptView.findViewById(R.id.horoscopo145);
        horoscopo150=(Button)promptView.findViewById(R.id.horoscopo150);
        horoscopo500=(Button)promptView.findViewById(R.id.horoscopo500);
        reiniciar=(Button)promptView.findViewById(R.id.restart);
        cerrar=(Button)promptView.findViewById(R.id.cerrar);

        // Each purchase button launches the purchase flow for its own product id, with request
        // code 10001 and a payload string. If the helper throws IllegalStateException, the user
        // sees a retry toast and flagEndAsync is called. mHelper is assigned further down in this
        // method, before the dialog is shown, so by the time a click arrives it refers to this
        // call's helper.
        horoscopo50.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pago=1;
                if(mHelper != null){
                    try{
                        mHelper.launchPurchaseFlow(MainActivity.this,"ixsaza.airomem.airomem50", 10001,
                                mPurchaseFinishedListener, "Pago de $50");}
                    catch(IllegalStateException ise){
                        Toast.makeText(getApplicationContext(),"Favor de intantarlo de nuevo.", Toast.LENGTH_SHORT ).show();
                        mHelper.flagEndAsync();
                    }

                }

            }
        });

        horoscopo100.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pago=2;
                if(mHelper != null){
                    try{
                        mHelper.launchPurchaseFlow(MainActivity.this,"ixsaza.airomem.airomem100", 10001,
                                mPurchaseFinishedListener, "Pago de $100");}
                    catch(IllegalStateException ise){
                        Toast.makeText(getApplicationContext(),"Favor de intantarlo de nuevo.", Toast.LENGTH_SHORT ).show();
                        mHelper.flagEndAsync();
                    }

                }

            }
        });
        horoscopo145.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pago=3;
                if(mHelper != null){
                    try{
                        mHelper.launchPurchaseFlow(MainActivity.this,"ixsaza.airomem.airomem145", 10001,
                                mPurchaseFinishedListener, "Pago de $145");}
                    catch(IllegalStateException ise){
                        Toast.makeText(getApplicationContext(),"Favor de intantarlo de nuevo.", Toast.LENGTH_SHORT ).show();
                        mHelper.flagEndAsync();
                    }

                }

            }
        });
        horoscopo150.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pago=4;
                if(mHelper != null){
                    try{
                        mHelper.launchPurchaseFlow(MainActivity.this,"ixsaza.airomem.airomem150", 10001,
                                mPurchaseFinishedListener, "Pago de $150");}
                    catch(IllegalStateException ise){
                        Toast.makeText(getApplicationContext(),"Favor de intantarlo de nuevo.", Toast.LENGTH_SHORT ).show();
                        mHelper.flagEndAsync();
                    }

                }

            }
        });

        horoscopo500.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pago=5;
                if(mHelper != null){
                    try{
                        mHelper.launchPurchaseFlow(MainActivity.this,"ixsaza.airomem.airomem500", 10001,
                                mPurchaseFinishedListener, "Pago de $500");}
                    catch(IllegalStateException ise){
                        Toast.makeText(getApplicationContext(),"Favor de intantarlo de nuevo.", Toast.LENGTH_SHORT ).show();
                        mHelper.flagEndAsync();
                    }

                }

            }
        });



        //------------------------------PPROCESO BILLING------------------------------------------------------
        String base64EncodedPublicKey = getResources().getString(R.string.public_key_64);

        // Create the helper, passing it our context and the public key to verify signatures with
        mHelper = new IabHelper(this, base64EncodedPublicKey);

        // Start setup. This is asynchronous and the specified listener
        // will be called once setup completes.

        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            // Runs once the asynchronous setup completes. Failure is only logged. On success the
            // inventory is queried at once, so an owned item among the five is consumed each time
            // the dialog opens.
            public void onIabSetupFinished(IabResult result) {

                if (!result.isSuccess()) {
                    // Oh noes, there was a problem.
                    Log.d(TAG, "In-app Billing setup failed: " + result);
                } else {
                    // Hooray, IAB is fully set up. Now, let's get an inventory of stuff we own.
                    Log.d(TAG, "In-app Billing is set up OK");
                    consumeItem();

                }

            }

        });


        //------------------------------PPROCESO BILLING------------------------------------------------------
        alert_listado=alertDialogBuilder.create();
        // Shown before the close and restart listeners are attached; both are attached later in
        // this same UI-thread call, so no click can be handled in between.
        alert_listado.show();
        // Touching outside the dialog cancels it, the same as the close button.
        alert_listado.setCanceledOnTouchOutside(true);

        cerrar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                alert_listado.cancel();

            }
        });
        // Restart re-queries the inventory so an owned item is consumed, then closes the dialog.
        // If the query throws IllegalStateException, the dialog stays open and a retry toast is
        // shown.
        reiniciar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if(mHelper != null){
                    try{
                        consumeItem();
                        alert_listado.cancel();
                    }
                    catch(IllegalStateException ise){
                        Toast.makeText(getApplicationContext(),"Favor de intantarlo de nuevo.", Toast.LENGTH_SHORT ).show();
                        mHelper.flagEndAsync();
                    }

                }

            }
        });

    }

    //-----------------------------------BILLING-------------------------------------------------------


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results the helper reports as not handled go on to the superclass.
        if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }

    }

    // Listener that's called when a purchase flow finishes
    public IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        // A failed result returns before purchase is read. For a success on any of the five
        // product ids, the purchase is consumed through a fresh inventory query rather than by
        // passing this purchase object directly.
        public void onIabPurchaseFinished(IabResult result, Purchase purchase)
        {
            if (result.isFailure()) {
                return;
            }
            if(purchase.getSku().equals("ixsaza.airomem.airomem50") || purchase.getSku().equals("ixsaza.airomem.airomem100") || purchase.getSku().equals("ixsaza.airomem.airomem145") || purchase.getSku().equals("ixsaza.airomem.airomem150") || purchase.getSku().equals("ixsaza.airomem.airomem500")){

                consumeItem();
            }

        }
    };

    /* Listener that's called when we finish querying the items and subscriptions we own*/
    IabHelper.QueryInventoryFinishedListener mReceivedInventoryListener = new IabHelper.QueryInventoryFinishedListener()
    {
        // A failed query is ignored. Otherwise the five ids are checked in the order 50, 100, 145,
        // 150, 500, and only the first owned one is consumed. For example, if 100 and 500 are both
        // owned, 100 is consumed now and 500 stays owned until the next query, such as from
        // restart, a new purchase or reopening the dialog.
        public void onQueryInventoryFinished(IabResult result, Inventory inventory)
        {
            if (result.isFailure()) {
            } else {


                Purchase mauth = inventory.getPurchase(ITEM_h50);
                Purchase mauth2 = inventory.getPurchase(ITEM_100);
                Purchase mauth3 = inventory.getPurchase(ITEM_145);
                Purchase mauth4 = inventory.getPurchase(ITEM_150);
                Purchase mauth5 =inventory.getPurchase(ITEM_500);

                if (mauth != null){
                    Log.e("50","50");

                    // The purchase is looked up again rather than reusing mauth; both come from
                    // the same inventory.
                    mHelper.consumeAsync(inventory.getPurchase(ITEM_h50), mConsumeFinishedListener);
                } else{
                    Log.e("NO 50","NO 50");

                    if(mauth2!=null) {

                        mHelper.consumeAsync(inventory.getPurchase(ITEM_100), mConsumeFinishedListener);
                    } else{

                        if(mauth3!=null){

                            mHelper.consumeAsync(inventory.getPurchase(ITEM_145), mConsumeFinishedListener);
                        } else {

                            if(mauth4!=null){
                                mHelper.consumeAsync(inventory.getPurchase(ITEM_150), mConsumeFinishedListener);}else{
                                if(mauth5!=null){
                                    mHelper.consumeAsync(inventory.getPurchase(ITEM_500), mConsumeFinishedListener);
                                }
                            }


                        }

                    }
                }

            }
        }
    };

    /**
     * Starts an asynchronous inventory query whose result arrives in mReceivedInventoryListener;
     * mHelper must be non-null when this is called.
     */
    public void consumeItem() {
        mHelper.queryInventoryAsync(mReceivedInventoryListener);

    }

    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new
            IabHelper.OnConsumeFinishedListener() {
                public void onConsumeFinished(Purchase purchase, IabResult result) {

                    if (result.isSuccess()) {

                    }

                    }

            };

    @Override
    public void onDestroy() {
        super.onDestroy();

        // dispose is called only if a helper exists, that is after launch_pay has run at least
        // once; nulling the field afterwards makes the null checks in the button handlers skip it.
        if (mHelper != null) mHelper.dispose();
        mHelper = null;
    }


    //-----------------------------------------BILLING----------------------------------------------------
    String img, frase;
    SharedPreferences.Editor editor;

    TextView imagen, frases;

    //---------------------------TOOLBAR-------------

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar_title = (TextView)toolbar.findViewById(R.id.toolbar_title);

        setSupportActionBar(toolbar);
        // The built-in title is hidden so the clickable toolbar_title view is the only title
        // shown.
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // Tapping the title is the only way the purchase dialog is opened in this activity.
        toolbar_title.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                launch_pay();
            }
        });

        // Execute DownloadJSON AsyncTask
        new DownloadJSON("").execute();

    }
}
