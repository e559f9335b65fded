/*
 * Opens the back camera, feeds its frames to a barcode detector and returns the first code read as
 * a SUCCESS result to the activity that started this one. The detector is built once the camera
 * permission is granted. The camera starts only when three things are true: the camera source
 * exists, the preview surface exists, and no code has been returned yet. Because the permission
 * result, surfaceCreated and onResume can arrive in any order, each of them calls iniciarCamera.
 * Detections arrive on the detector's thread and are stored in ultimoBarcode. In automatic mode
 * they are also posted to the UI thread, where retornarBarcode sets the result once and finishes.
 */
package br.com.cyrefen.barcode;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.util.SparseArray;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.TextView;

import br.com.cyrefen.R;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.vision.CameraSource;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;

import java.io.IOException;

/**
 * Lê um código QR ou de barras com a câmera (play-services-vision) e devolve ao chamador
 * (startActivityForResult) o resultado CommonStatusCodes.SUCCESS com o Barcode no extra
 * {@link #BarcodeObject}.
 * Extras de entrada: {@link #AutoFocus} (foco automático) e {@link #AutoCapture} (devolve o
 * primeiro código lido; sem ele, um toque na imagem devolve o código que está sendo lido).
 * O extra "UseFlash" dos chamadores não é lido: o CameraSource da biblioteca não controla o flash.
 * Quando o leitor ou a câmera não podem ser usados, a tela só mostra a mensagem e o resultado
 * fica CommonStatusCodes.ERROR até o usuário voltar.
 */
public class BarcodeCaptureActivity extends Activity {

    private static final String TAG = "BarcodeCaptureActivity";
    /**
     * Request code passed to requestPermissions and matched in onRequestPermissionsResult; results
     * carrying any other code go to the superclass.
     */
    private static final int RC_PERMISSAO_CAMERA = 2;

    public static final String AutoFocus = "AutoFocus";
    public static final String AutoCapture = "AutoCapture";
    public static final String BarcodeObject = "Barcode";

    private SurfaceView surfaceViewCamera;
    private TextView textViewMensagem;

    private BarcodeDetector barcodeDetector;
    private CameraSource cameraSource;
    /**
     * Set true by surfaceCreated and false by surfaceDestroyed; iniciarCamera refuses to start
     * while it is false, because CameraSource.start needs a live SurfaceHolder.
     */
    private boolean superficiePronta = false;
    private boolean capturaAutomatica;

    // Último código lido pelo detector (thread do detector); usado quando não há captura automática.
    private volatile Barcode ultimoBarcode;
    /**
     * Set once by retornarBarcode. After that, later detections and onResume calls neither start
     * the camera nor return a second result.
     */
    private volatile boolean capturado = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.barcode_capture);

        surfaceViewCamera = (SurfaceView) findViewById(R.id.surfaceViewCamera);
        textViewMensagem = (TextView) findViewById(R.id.textViewMensagem);

        // Local value only; onRequestPermissionsResult reads the same extra again because the
        // CameraSource is built there when permission arrives later.
        final boolean focoAutomatico = getIntent().getBooleanExtra(AutoFocus, false);
        capturaAutomatica = getIntent().getBooleanExtra(AutoCapture, false);

        // surfaceCreated may fire before or after the CameraSource exists; calling iniciarCamera
        // from both places means whichever comes last actually starts the preview.
        surfaceViewCamera.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                superficiePronta = true;
                iniciarCamera();
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                // Stops the preview when the surface goes away, so the camera is not left writing
                // to a destroyed holder.
                superficiePronta = false;
                if (cameraSource != null) {
                    cameraSource.stop();
                }
            }
        });

        surfaceViewCamera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The volatile field is read once into a local, so the null check and the returned
                // value refer to the same detection even if the detector thread replaces it in
                // between.
                Barcode barcode = ultimoBarcode;
                if (!capturaAutomatica && barcode != null) {
                    retornarBarcode(barcode);
                }
            }
        });

        // In automatic mode the message keeps whatever text the layout gives it, since no tap is
        // needed.
        if (!capturaAutomatica) {
            textViewMensagem.setText("Aponte a câmera para o código e toque na imagem para capturar");
        }

        // When permission is already granted the source is built here and started later by
        // surfaceCreated or onResume; otherwise the system dialog is shown and
        // onRequestPermissionsResult continues.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            criarCameraSource(focoAutomatico);
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, RC_PERMISSAO_CAMERA);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != RC_PERMISSAO_CAMERA) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            Log.d(TAG, "Permissão da câmera concedida.");
            // The source is built with the AutoFocus extra, then iniciarCamera is tried at once,
            // because the surface may already have been created and onResume may have run while
            // the dialog was open.
            criarCameraSource(getIntent().getBooleanExtra(AutoFocus, false));
            iniciarCamera();
        } else {
            Log.e(TAG, "Permissão da câmera negada.");
            mostrarErro("Sem permissão para usar a câmera. Volte e permita o acesso à câmera para capturar o código.");
        }
    }

    private void criarCameraSource(boolean focoAutomatico) {
        try {
            barcodeDetector = new BarcodeDetector.Builder(getApplicationContext())
                    .setBarcodeFormats(Barcode.ALL_FORMATS)
                    .build();
        } catch (RuntimeException e) {
            Log.e(TAG, e.getMessage(), e);
            barcodeDetector = null;
        }

        // A detector that failed to build (null) and one that is not yet operational are handled
        // alike: the message is shown, the result is set to ERROR and no CameraSource is created,
        // so iniciarCamera never starts.
        if (barcodeDetector == null || !barcodeDetector.isOperational()) {
            // Na primeira vez o Google Play Services ainda baixa as bibliotecas do leitor.
            Log.w(TAG, "O detector de código de barras não está operacional.");
            mostrarErro("O leitor de código não está disponível neste momento. Tente novamente em alguns instantes.");
            return;
        }

        barcodeDetector.setProcessor(new Detector.Processor<Barcode>() {
            @Override
            public void release() {
            }

            @Override
            public void receiveDetections(Detector.Detections<Barcode> detections) {
                // Only the item at index 0 is used; when several codes are in the frame, whichever
                // the detector put first is returned.
                SparseArray<Barcode> itens = detections.getDetectedItems();
                if (itens == null || itens.size() == 0) {
                    return;
                }
                final Barcode barcode = itens.valueAt(0);
                // Kept for manual mode, where a tap on the preview returns the most recent
                // detection.
                ultimoBarcode = barcode;
                if (capturaAutomatica) {
                    // receiveDetections runs off the UI thread, and setResult and finish are
                    // posted to the UI thread. Several posts can queue before the activity
                    // finishes; the capturado check in retornarBarcode drops all but the first.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            retornarBarcode(barcode);
                        }
                    });
                }
            }
        });

        // Back camera, 1600x1024 preview requested at 15 fps. Frames go to barcodeDetector, whose
        // processor was set just above.
        cameraSource = new CameraSource.Builder(getApplicationContext(), barcodeDetector)
                .setFacing(CameraSource.CAMERA_FACING_BACK)
                .setRequestedPreviewSize(1600, 1024)
                .setRequestedFps(15.0f)
                .setAutoFocusEnabled(focoAutomatico)
                .build();
    }

    private void iniciarCamera() {
        // Returns early when permission or the detector is missing (no source), when the surface
        // is not ready, or when a result was already returned.
        if (cameraSource == null || !superficiePronta || capturado) {
            return;
        }
        try {
            cameraSource.start(surfaceViewCamera.getHolder());
        } catch (IOException | RuntimeException e) {
            // RuntimeException: câmera em uso por outro app ou sem permissão (SecurityException)
            Log.e(TAG, "Não foi possível iniciar a câmera.", e);
            // release() do CameraSource também libera o detector
            cameraSource.release();
            // Clearing both references makes later onResume calls skip the start, and keeps
            // onDestroy from releasing objects that release() has already freed.
            cameraSource = null;
            barcodeDetector = null;
            mostrarErro("Não foi possível abrir a câmera.");
        }
    }

    private void mostrarErro(String mensagem) {
        textViewMensagem.setText(mensagem);
        // ERROR stays as the result the caller gets if the user leaves with the back key; a later
        // successful read replaces it.
        setResult(CommonStatusCodes.ERROR);
    }

    private void retornarBarcode(Barcode barcode) {
        // Repeated detections of the same frame burst each post a runnable; only the first one
        // sets the result and finishes.
        if (capturado) {
            return;
        }
        capturado = true;
        Intent data = new Intent();
        data.putExtra(BarcodeObject, barcode);
        setResult(CommonStatusCodes.SUCCESS, data);
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        iniciarCamera();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The camera is released to other apps while the screen is paused; onResume restarts it
        // through iniciarCamera.
        if (cameraSource != null) {
            cameraSource.stop();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // When the source exists its release also frees the detector; otherwise a detector built
        // without a source, such as a non-operational one, is released directly.
        if (cameraSource != null) {
            // também libera o detector
            cameraSource.release();
            cameraSource = null;
        } else if (barcodeDetector != null) {
            barcodeDetector.release();
            barcodeDetector = null;
        }
    }
}
