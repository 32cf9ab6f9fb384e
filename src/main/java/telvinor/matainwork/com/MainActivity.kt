/*
 * Hosts one full-screen WebView that loads a start URL, taken from the "load_url" extra or else
 * the first entry of urlList, and handles everything the page asks of the device. The
 * WebViewClient sorts navigations into in-app loads and external intents. The WebChromeClient
 * grants page permissions by host, confirms alerts at once, and turns file-chooser requests into a
 * permission check followed by a camera-or-gallery chooser. The chooser callback waits in
 * mFilePathCallback until onActivityResult or a denial answers it, and any other request code goes
 * to the single callback kept by startForResult. A JavaScript bridge named AndroidShareHandler
 * lets the page download files and launch another app.
 */
package telvinor.matainwork.com

import android.app.ActivityManager
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.net.http.SslError
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.webkit.JavascriptInterface
import android.webkit.JsResult
import android.webkit.PermissionRequest
import android.webkit.SslErrorHandler
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider

import telvinor.matainwork.com.databinding.ActivityMainBinding
import telvinor.matainwork.com.util.FloatCustomServiceButton
import telvinor.matainwork.com.util.Try
import telvinor.matainwork.com.util.io

import com.blankj.utilcode.util.ToastUtils
import com.hjq.permissions.Permission
import com.hjq.permissions.XXPermissions

import io.reactivex.disposables.CompositeDisposable

import java.io.File
import java.net.URL

class MainActivity : AppCompatActivity() {
    /**
     * Handler on the main looper, so work posted from onResume and from the JavaScript bridge runs
     * on the UI thread, where WebView calls must happen.
     */
    private val handler by lazy { Handler(Looper.getMainLooper()) } //  通过这行代码来配置Handler
    private lateinit var binding: ActivityMainBinding
    private val cs = CompositeDisposable()
    /**
     * File-chooser callback handed over by WebView; it should be answered once, with URIs or with
     * null, so the page's file input is not left waiting.
     */
    private var mFilePathCallback: ValueCallback<Array<Uri>>? = null
    /**
     * Only the first entry is read, as the fallback start URL when the launching intent carries no
     * "load_url" extra.
     */
    private val urlList: ArrayList<String> =
        arrayListOf("https://webapp.example")
    private lateinit var url: String
    /**
     * Host of the start URL; isOwnHost compares against it to decide what stays in the WebView and
     * which pages get permissions.
     */
    private lateinit var host: String
    private var myFilePathCallback: ValueCallback<Array<Uri>?>? = null

    private val CAMERA_PERMISSION_CODE = 101
    private val STORAGE_PERMISSION_CODE = 102
    private val REQUEST_PERMISSIONS_CODE = 1234
    /**
     * Marks chooser results in onActivityResult; every other request code is handed to the
     * startForResult callback.
     */
    private val FILE_CHOOSER_RESULT_CODE = 1
    private val cameraPermission = Permission.CAMERA // 权限
    private val storagePermission = Permission.MANAGE_EXTERNAL_STORAGE

    private val customButton by lazy {
        FloatCustomServiceButton(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        url = intent.getStringExtra("load_url") ?: urlList[0]
        // URL() throws MalformedURLException on an invalid extra, so a malformed "load_url" stops
        // onCreate here.
        host = URL(url).host
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        var decorView = window.decorView
        // Lets the content draw behind the status bar with dark icons; vSb, sized below to the
        // status bar height, pushes the page down so it is not covered.
        val option = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        decorView.systemUiVisibility = decorView.systemUiVisibility or option or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        binding = ActivityMainBinding.inflate(layoutInflater)
        val resourceId: Int = resources.getIdentifier("status_bar_height", "dimen", "android")
        binding.vSb.layoutParams?.height = resources.getDimensionPixelSize(resourceId)

        setContentView(binding.root)
        /**
         * android 为了自己开发过程更方便 我们可以设置为true
         * 监测h5调试 更方便
         */
        WebView.setWebContentsDebuggingEnabled(false)
        val webSettings: WebSettings = binding.wv.settings
        webSettings.setDomStorageEnabled(true)
        webSettings.setAllowFileAccess(false)
        webSettings.setBlockNetworkImage(false)
        webSettings.setUseWideViewPort(true)
        webSettings.cacheMode = WebSettings.LOAD_NO_CACHE
        // An https page may never pull in http sub-resources.
        webSettings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
        webSettings.useWideViewPort = true                                                          // 任意比例缩放值
        webSettings.setJavaScriptEnabled(true)
        webSettings.loadWithOverviewMode = true                                                     // 缩放至屏幕大小
        webSettings.setSupportZoom(true)                                                            // 支持缩放，默认为true，是Setbuildlnzoomcontrols的前提
        webSettings.setBuiltInZoomControls(true)                                                    // 设置内置的缩放控件
        webSettings.setDisplayZoomControls(false)                                                   // 隐藏原生的缩放控件
        webSettings.javaScriptCanOpenWindowsAutomatically = false                                   // 禁止弹出窗口
        webSettings.loadsImagesAutomatically = true                                                 // 支持自动加载图片
        webSettings.setDefaultTextEncodingName("utf-8")                                             // 设置编码格式
        webSettings.setAllowContentAccess(true)                                                     // 允许访问内容提供者
        webSettings.mediaPlaybackRequiresUserGesture = false
        webSettings.loadWithOverviewMode = true
        // A fixed user agent replaces the WebView default, so the site sees the same mobile
        // browser string on every device.
        webSettings.userAgentString =
            "Mozilla/5.0 (Linux; Android 8.0.0; SM-G955U Build/R16NW) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/87.0.4280.141 Mobile Safari/537.36" // 设置UA

        binding.wv.webViewClient = object : WebViewClient() {


            // Checks run in order: null request, two fixed substrings, foreign host, own-host
            // http(s), then any other own-host scheme; returning true means the WebView itself
            // loads nothing.
            override fun shouldOverrideUrlLoading(
                view: WebView?,
                request: WebResourceRequest?,
            ): Boolean {
                if (request?.url==null){
                    return true
                }
                // Any URL containing either substring is sent to an external viewer, with one
                // fixed query fragment removed first, even when its host is our own.
                if (request.url.toString().contains("alipay") || request.url.toString().contains("weixin")){
                    Log.e("支付宝什么", "shouldOverrideUrlLoading: ${request.url}", )
                    val url= request.url.toString().replace("&alipay=0","")
                    val uri: Uri = Uri.parse(url)

                    val intent = Intent(Intent.ACTION_VIEW, uri)

                    this@MainActivity.startActivity(intent)
                    return true
                }
                // Schemes without a host, such as "tel:123", have a null host and land here too,
                // so they open through resolveActivity or show the toast.
                if (!isOwnHost(request.url.host)) {

                    val uri: Uri = Uri.parse(request.url.toString())
                    var intent = Intent(Intent.ACTION_VIEW, uri)
                    if (intent.resolveActivity(packageManager) != null)
                        this@MainActivity.startActivity(intent)
                    else Toast.makeText(
                        this@MainActivity,
                        "未找到浏览器应用",
                        Toast.LENGTH_SHORT
                    ).show()
                    return true
                }
                // Own-host http and https links return false, so the WebView loads them itself.
                if (request.url.toString().startsWith("http")) {
                    return false
                }
                // Only own-host URLs with a non-http scheme reach this intent.
                try {
                    // 非http链接交给对应的app打开
                    val i = Intent(Intent.ACTION_VIEW, request.url)
                    this@MainActivity.startActivity(i)

                } catch (ex: Exception) {
                    if (ex is ActivityNotFoundException) {
                        Toast.makeText(this@MainActivity, "请安装app", Toast.LENGTH_SHORT).show()
                    } else {
                        Toast.makeText(
                            this@MainActivity, "未知错误，请联系客服", Toast.LENGTH_SHORT
                        ).show()
                    }
                }
                return true
            }


            // cancel() stops the load on any certificate error instead of continuing past it.
            override fun onReceivedSslError(view: WebView?, sslHandler: SslErrorHandler?, error: SslError?) {
               sslHandler?.cancel()
            }

            override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
                super.onReceivedError(view, request, error)
            }
        }
        binding.wv.webChromeClient = object : WebChromeClient() {

            override fun onPermissionRequest(request: PermissionRequest?) {
                // 只授予本站页面请求的特定操作权限
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    request?.let {
                        // Own-host pages, subdomains included, get every resource they ask for
                        // (camera, microphone and so on); pages from any other origin are denied.
                        if (isOwnHost(it.origin?.host)) it.grant(it.resources) else it.deny()
                    }
                }
            }

            override fun onProgressChanged(view: WebView?, newProgress: Int) {
            }

            // Confirming the result and returning true means no dialog is shown and the page's
            // alert() returns at once.
            override fun onJsAlert(view: WebView?, url: String?, message: String?, result: JsResult?): Boolean {
                //用来消除js弹框的等待
                result?.confirm()

                return true
            }

            override fun onShowFileChooser(
                webView: WebView?, filePathCallback: ValueCallback<Array<Uri>>?,
                fileChooserParams: FileChooserParams?,
            ): Boolean {
                // Returning true commits the app to answering this callback later, from
                // onActivityResult or from the permission-denied branch.
                mFilePathCallback = filePathCallback
                checkAndRequestPermissions()
                return true
            }

            override fun onShowCustomView(view: View?, callback: CustomViewCallback?) {
                super.onShowCustomView(view, callback)
            }

            override fun onHideCustomView() {
                super.onHideCustomView()


            }

        }

        // On API 17 and above, only methods marked @JavascriptInterface can be called by the page
        // through window.AndroidShareHandler.
        binding.wv.addJavascriptInterface(JavaScriptShareInterface(), "AndroidShareHandler")

        binding.wv.loadUrl(url)
    }


    /** The start URL's host or one of its subdomains. */
    private fun isOwnHost(h: String?) = h == host || h?.endsWith(".$host") == true

    override fun onDestroy() {
        super.onDestroy()
        // Clears cache, history and form data when the activity is destroyed, so no page state is
        // kept for the next launch.
        binding.wv.clearCache(true)
        binding.wv.clearHistory()
        binding.wv.clearFormData()
        cs.clear()
    }

    override fun onResume() {
        // 500 ms after each resume, myFilePathCallback is answered with null; if it was never set,
        // the safe call does nothing.
        handler.postDelayed( Runnable {
            try {
                myFilePathCallback?.onReceiveValue(null)
            }catch (e:Exception){}

        },500)
        super.onResume()
    }

    override fun onBackPressed() {
        // A page whose URL carries "isfromMata=1" makes Back reload the start URL instead of
        // walking back through history.
        if (binding.wv.url?.contains("isfromMata=1") ?:false) {
            binding.wv.loadUrl(url);
        }else{
            if (binding.wv.canGoBack()) binding.wv.goBack() else super.onBackPressed()
        }

    }

    ///////////////////////////跳转相机/////////////////////////////////////////
    private var mCameraPhotoUri: Uri? = null
    private var callback: ((success: Boolean, intent: Intent?) -> Unit)? = null

    /**
     * Only one callback is held; a second call replaces the first, and onActivityResult calls it
     * for any code other than FILE_CHOOSER_RESULT_CODE, with success equal to resultCode ==
     * RESULT_OK.
     */
    fun startForResult(code: Int, intent: Intent, result: (success: Boolean, intent: Intent?) -> Unit) {
        callback = result
        startActivityForResult(intent, code)
    }


    /**
     * 判断sdcard是否被挂载
     */
    private fun hasSDCard(): Boolean {
        // True when shared storage is mounted or is built in (not removable); either case picks
        // the external cache directory below.
        return Environment.getExternalStorageState() == Environment.MEDIA_MOUNTED || !Environment.isExternalStorageRemovable()
    }

    /**
     * 获取保存图片的目录
     */
    fun getCacheSaveFile(context: Context?, filename: String?): File? {
        val file: File = if (hasSDCard()) {
            File(
                context!!.applicationContext.externalCacheDir,
                filename
            )
        } else {
            File(context!!.applicationContext.cacheDir, filename)
        }

        // 判断文件所在的目录是否存在，不存在则新建
        if (!file.parentFile.exists()) {
            file.mkdirs()
        }

        // 判断文件是否存在，存在则删除
        if (file.exists()) {
            file.delete()
        }

        // 判断文件是否创建成功
        try {
            // If creation throws, null is returned, and the camera URI built from it becomes null
            // too.
            file.createNewFile()
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
            return null
        }
        return file
    }
    //////////////////////////相机执行///////////////////////////////////

    private fun checkAndRequestPermissions() {
        // The chooser opens only when both permissions are granted; otherwise the denied branch
        // runs.
        XXPermissions.with(this)
            .permission(cameraPermission, storagePermission)
            .request { permissions: List<String>, allGranted: Boolean ->
                if (allGranted) {
                    val takePictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                    val i = Intent(Intent.ACTION_GET_CONTENT)
                    val img = getCacheSaveFile(this@MainActivity, "output_image.jpg")
                    mCameraPhotoUri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {  //7.0及以上用FileProvider
                        img?.let { FileProvider.getUriForFile(this@MainActivity, "$packageName.fileprovider", it) }
                    } else img?.let { Uri.fromFile(it) }
                    i.type = "image/*"
                    val chooserIntent = Intent(Intent.ACTION_CHOOSER)
                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, mCameraPhotoUri)
                    // Set the title for the chooser dialog
                    chooserIntent.putExtra(Intent.EXTRA_INTENT, i)
                    chooserIntent.putExtra(Intent.EXTRA_TITLE, "Choose an action")
                    chooserIntent.putExtra(
                        Intent.EXTRA_INITIAL_INTENTS,
                        arrayOf(takePictureIntent)
                    )
                    startActivityForResult(chooserIntent, FILE_CHOOSER_RESULT_CODE)
                } else {
                    // On denial the pending callback gets null so the page is not left waiting,
                    // then the app's permission settings screen is opened.
                    mFilePathCallback?.onReceiveValue(null)
                    mFilePathCallback = null
                    XXPermissions.startPermissionActivity(this, permissions)
                    ToastUtils.showLong("获取权限失败")
                }
            }
    }




    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == FILE_CHOOSER_RESULT_CODE) {
            if (resultCode == RESULT_OK) {
                var results: Uri? = null

                // 检查是否来自相机或文件选择器的数据
                if (data != null && data.data != null) {
                    results = data.data
                } else {
                    // 使用 mCameraPhotoUri 来接收来自相机的数据
                    results = mCameraPhotoUri
                }
                Log.d("aaaaaa", "$data" + "onActivityResult: $results")
                if (results != null) {
                    mFilePathCallback?.onReceiveValue(arrayOf(results))
                    mFilePathCallback = null
                }
            } else {
                // Cancelling the chooser answers the page with null and clears the callback.
                if (mFilePathCallback != null) {
                    mFilePathCallback?.onReceiveValue(null)
                    mFilePathCallback = null
                }
            }
        } else callback?.invoke(resultCode == RESULT_OK, data)
    }
    private fun isAppInstalled(packageName: String): Boolean {
        return try {
            // getPackageInfo throws NameNotFoundException when the package is absent, which maps
            // to false.
            packageManager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES)
            true
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }
    }
    /**
     * 通过包名结束进程
     */
    fun terminateAppByPackageName(context: Context, packageName: String) {
        // Kills only the first running process whose name equals packageName, then stops
        // searching.
        val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
        if (activityManager != null) {
            val runningProcesses = activityManager.runningAppProcesses
            for (processInfo in runningProcesses) {
                if (processInfo.processName == packageName) {
                    android.os.Process.killProcess(processInfo.pid)
                    break
                }

            }
        }
    }

    inner class JavaScriptShareInterface {
        fun share(jsonString: String?) {

        }

        /**
         * Loads only URLs starting with "http" in place, posted 100 ms later on the main thread.
         */
        fun innerOpen(url: String?) {
            if (url==null || !url.startsWith("http"))
                return
            handler.postDelayed({ binding.wv.loadUrl(url) }, 100)
        }
        fun opneWeb(url: String?) {
            // Opens the URL in an external app when one resolves the intent; otherwise shows a
            // toast.
            var intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
            if (intent.resolveActivity(packageManager) != null)
                this@MainActivity.startActivity(intent)
            else Toast.makeText(this@MainActivity, "未找到浏览器应用", Toast.LENGTH_SHORT).show()
        }

        @JavascriptInterface
        fun downFile(url: String?) {
            if (url==null)
                return
            val file = File(cacheDir.toString() + "/${url.hashCode()}" + ".${url.substringAfterLast(".")}")
            // readBytes loads the whole response into memory, then writeBytes replaces any earlier
            // file with the same name.
            io { Try { file.writeBytes(URL(url).readBytes()) } }
        }



        @JavascriptInterface
        fun gotoTangLiao() {
            // Bridge calls arrive off the UI thread, so the package check and activity start are
            // moved onto it.
            runOnUiThread {
            // Launches a fixed package through its launcher intent when it is installed; otherwise
            // shows a toast and opens a fixed download page in a viewer.
            if(isAppInstalled("com.tanghua.chat")){
                startActivity(packageManager.getLaunchIntentForPackage("com.tanghua.chat"))
            }
            else{

                Toast.makeText(this@MainActivity, "未安装", Toast.LENGTH_SHORT).show()
                val intent = Intent(Intent.ACTION_VIEW)
                intent.data = Uri.parse("https://downloads.example/app")
                startActivity(intent)
            }}
        }
    }
}
