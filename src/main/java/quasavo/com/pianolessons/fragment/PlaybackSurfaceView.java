/*
 * Draws a two-measure window of a song's score onto a SurfaceView from its own thread, and scrolls
 * it at the song's tempo. In practice and game modes it paces the scroll against the keys the
 * player presses. The surface callbacks drive the life cycle: surfaceCreated builds the paint,
 * surfaceChanged records the size and starts run once, and surfaceDestroyed clears mThread and
 * mIsPostRenderer so both drawing loops end. Each frame, run draws the staff and bar lines into a
 * Path and the note bitmaps onto the canvas. It then advances three scroll states: the practice
 * position that decides when each note is due, the first drawn note, and the bar lines. In game
 * mode, the counts passed to notifyEvaluation become a rating image, shown after the song ends,
 * and the best rating is stored under the song's key.
 */
package quasavo.com.pianolessons.fragment;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.os.Handler;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import androidx.annotation.NonNull;

import quasavo.com.pianolessons.R;
import quasavo.com.pianolessons.util.AudioTrackUtil;
import quasavo.com.pianolessons.util.CountDownLatchUtil;
import quasavo.com.pianolessons.util.MusicData;
import quasavo.com.pianolessons.util.MusicPlaybackController;
import quasavo.com.pianolessons.util.SharedMemory;
import quasavo.com.pianolessons.util.SharedPreferencesUtil;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * One instance serves one SurfaceView and one song; it is both the surface callback and the
 * Runnable that the drawing thread runs.
 */
public class PlaybackSurfaceView implements SurfaceHolder.Callback, Runnable {

    /** 五線の本数 */
    private static final int SCORE_LINE_NUM = 5;

    /** 音符の音程に対応した描画位置（五線譜１ステップ単位） */
    private static final Map<String, Float> NOTE_HEIGHT_MAP = new HashMap<String, Float>() {
        {
            // Values are vertical offsets in staff steps, measured from the top of the surface;
            // drawScoreBitmap multiplies them by whiteRectStep to get the top of the note bitmap,
            // so a smaller value draws higher. Sharp and flat names share the row of their letter,
            // and rests sit at 2.5, the same row getNoteHeight falls back to for unknown pitches.
            put("C1", 3.0f);
            put("CS", 3.0f);
            put("DF", 2.5f);
            put("D1", 2.5f);
            put("DS", 2.5f);
            put("EF", 2.0f);
            put("E1", 2.0f);
            put("F1", 1.5f);
            put("FS", 1.5f);
            put("GF", 1.0f);
            put("G1", 1.0f);
            put("GS", 1.0f);
            put("AF", 0.5f);
            put("A1", 0.5f);
            put("AS", 0.5f);
            put("BF", 0.0f);
            put("B1", 0.0f);
            put("C2", -0.5f);
            put("R", 2.5f);  // 休符の位置
        }
    };

    /** 音符の長さに対応した音符ビットマップデータ */
    private HashMap<Float, Bitmap> mOnpuBitmap = new HashMap<Float, Bitmap>();

    /** 自動演奏時の停止タイミングサイズ */
    private HashMap<Float, Float> mStopSize = new HashMap<Float, Float>();

    /** 変化記号の種類 */
    private static final float KEY_TYPE_SHARP = 11.0f;
    /**
     * The accidental keys share the Float-keyed bitmap map with the note lengths, so they are kept
     * apart from every length key used in setOnpuHashMap (-4 to 2).
     */
    private static final float KEY_TYPE_FLAT = 10.0f;
    private static final float KEY_TYPE_NATURAL = 12.0f;

    /** 表彰画像のリソースID（言語別） */
    private static final int[][] EVALUATION_RESULT_BITMAP_IDS = {
            { R.drawable.perfect, R.drawable.great, R.drawable.good, R.drawable.bad },
            { R.drawable.perfect_ja, R.drawable.great_ja, R.drawable.good_ja, R.drawable.bad_ja }
    };

    /** 表示スレッド */
    private volatile Thread mThread;
    /** サーフェイスサイズ */
    private int mWidth;
    /**
     * Written in surfaceChanged before the thread starts; run derives the step and measure sizes
     * from these values once, while pathScoreLine and drawScoreBitmap read them again on every
     * frame.
     */
    private int mHeight;
    /**
     * Created in surfaceCreated and used for every bitmap and path draw, including the staff
     * lines, so the surface must be created before run draws.
     */
    private Paint mPaint;
    private Context mContext;
    private SurfaceHolder mHolder;

    /** 演奏している曲 */
    private MusicData.MusicPack mPack;

    /** スクロールタイプ */
    private volatile ScrollType mScrollType;

    /** スクロール処理中かリズム処理中か */
    private boolean mIsAcceptStatus;

    /** 評価表示を継続するかのフラグ */
    private volatile boolean mIsPostRenderer;

    /** サウンド再生状況通知インターフェース */
    private MusicPlaybackController.IMusicPlaybackListener
            mListener;

    /** 演奏ボタンID */
    private volatile int mNoteId;

    /** 演奏ボタンが切り替わった時刻 */
    private volatile long mNoteSwitchTime;

    /** ゲーム評価数 */
    private int[] mEvaluationValues;

    /** メインスレッドハンドラ */
    private Handler mHandler;

    /** 音符ごとの変化記号 */
    private ChangeSymbol[] mChangeSymbols;

    /** 変化記号の種類 */
    enum ChangeSymbol {
        /**
         * Each note gets one of these values in clearChangeSymbols; eChangeSymbolNothing makes
         * drawSharpOrFlatOrNatural return without drawing.
         */
        eChangeSymbolSharp,
        eChangeSymbolFlat,
        eChangeSymbolNatural,
        eChangeSymbolNothing,
    }

    /** スクロールの種類 */
    enum ScrollType {
        /** 普通の楽譜スクロール */
        eScroll,
        /** リズムを取るためのスクロールで正解キー押下中 */
        eAcceptCorrectKey,
        /** リズムを取るためのスクロールで正解キー待ち */
        eWaitCorrectKey,
        /** スクロール終了 */
        eScrollEnd,
    }

    /** 小節スクロール用データ */
    class MeasureScrollPack {
        /** 第１小節の横位置 */
        float firstMeasureX = 0.0f;
        /** 第２小節の横位置 */
        float secondMeasureX = 0.0f;
    }

    /** 現状のスクロールデータ */
    class PracticeScrollPack {
        /** 演奏している音符の先頭 */
        float playingScoreLeft;
        /** 音符配列インデックス */
        int scoreBaseArrayPos;
        /** 正しい音を押すためのスクロール調整 */
        float correctMoveStep;
    }

    /** 動画スクロール用データ */
    class NormalScrollPack {
        /** 先頭音符の横位置 */
        float scoreLeft;
        /** 音符配列のインデックス */
        int scoreArrayPos;
    }

    /**
     * コンストラクタ（表示のみ）
     *
     * @param context アプリケーションコンテキスト
     * @param view 表示サーフェイスビュー
     * @param pack 表示する楽譜
     */
    public PlaybackSurfaceView(Context context, SurfaceView view, MusicData.MusicPack pack) {
        // サーフェイスビューを取得
        mContext = context;
        // Registering the callback lets the surface events start and stop the drawing thread; no
        // drawing happens until surfaceChanged arrives.
        mHolder = view.getHolder();

        // サーフェイスコールバックを登録
        mHolder.addCallback(this);

        // 楽譜
        mPack = pack;

        // スクロールタイプ
        mScrollType = ScrollType.eScroll;

        // Practice scrolling starts in the phase that waits for the first note's left edge to
        // reach the reference line (see executePracticeScroll).
        mIsAcceptStatus = false;
        // Keeps executeEvaluation's image loop running until surfaceDestroyed clears it.
        mIsPostRenderer = true;
    }

    /**
     * コンストラクタ
     *
     * @param context アプリケーションコンテキスト
     * @param view 表示サーフェイスビュー
     * @param pack 表示する楽譜
     * @param listener サウンド再生リスナー
     */
    public PlaybackSurfaceView(Context context, SurfaceView view, MusicData.MusicPack pack, MusicPlaybackController.IMusicPlaybackListener listener) {
        // サーフェイスビューを取得
        this(context, view, pack);

        mListener = listener;
        // No note is current until run sets the first note's id; the display-only constructor
        // leaves this at 0 and has no listener, so the listener branches in executePracticeScroll
        // are skipped.
        mNoteId = -1;
    }

    /**
     * サーフェイスの生成処理
     *
     * @param holder サーフェイスホルダー
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // ペイントオブジェクトを生成
        mPaint = new Paint();
        // A thin black stroke paints the staff lines, the reference and bar lines, and the ledger
        // lines under C1.
        mPaint.setColor(Color.BLACK);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        mPaint.setAntiAlias(true);
        mPaint.setStrokeWidth(1.0f);
    }

    /**
     * サーフェイスが変更された時の処理
     *
     * @param holder サーフェイスホルダー
     * @param format pixelフォーマット
     * @param width 変更後の幅
     * @param height 変更後の高さ
     */
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // サーフェイスサイズを設定
        mWidth = width;
        // The drawing thread is started only after a size is known, because run computes its
        // layout from mWidth and mHeight.
        mHeight = height;

        // 表示スレッドをバックグラウンドで実行
        // A later change keeps the thread that runs, so only one thread draws.
        if (mThread == null) {
            mThread = new Thread(this);
            mThread.start();
        }
    }

    /**
     * サーフェイスが破棄された時の処理
     *
     * @param holder サーフェイスホルダー
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // スレッド表示終了
        mThread = null;
        // Clearing mThread ends run's while loop at its next check, and clearing mIsPostRenderer
        // ends the rating loop; because mThread is now null, a later surfaceChanged would start a
        // new thread.
        mIsPostRenderer = false;
    }

    /**
     * 音程を音符の位置に変換する
     *
     * @param pitch 音程
     * @return 音符描画位置
     */
    private float getNoteHeight(String pitch) {
        // 音符の位置を取得する
        Float height = NOTE_HEIGHT_MAP.get(pitch);
        // Any pitch not in the table lands on the rest row, 2.5 steps.
        return (height != null) ? height : 2.5f;
    }

    /**
     * 変化記号の要否を確認する
     *
     * @param key 音階
     * @param map 変化記号マップ（参照渡し）
     * @return 変化記号の種類
     */
    private ChangeSymbol checkChangeSymbol(String key, Map<String, Boolean> map) {
        // The map holds the sharp or flat pitch names already marked in the current measure; this
        // method only reads it, and clearChangeSymbols adds to it. Example within one measure:
        // "FS", "FS", "F1" give Sharp, Nothing, Natural. The natural does not remove the FS entry,
        // so a later "FS" in the same measure gives Nothing.
        ChangeSymbol retSymbol = ChangeSymbol.eChangeSymbolNothing;
        switch (key) {
            // For these two-character names substring(0, 2) is the whole name, so the sharp is
            // shown only the first time it appears in the measure.
            case "CS": case "DS": case "FS": case "AS": case "GS":
                // 更新されているかをチェックして変化があったかを取得する
                Boolean bResultS = map.get(key.substring(0, 2));
                retSymbol = (bResultS == null) ? ChangeSymbol.eChangeSymbolSharp : ChangeSymbol.eChangeSymbolNothing;
                break;
            case "DF": case "EF": case "GF": case "AF": case "BF":
                // 更新されているかをチェックして変化があったかを取得する
                Boolean bResultF = map.get(key.substring(0, 2));
                retSymbol = (bResultF == null) ? ChangeSymbol.eChangeSymbolFlat : ChangeSymbol.eChangeSymbolNothing;
                break;
            // A plain note gets a natural only when the sharp or flat of the same letter was
            // already marked in this measure; for example "D1" checks the keys "DS" and "DF".
            case "C1": case "D1": case "E1": case "F1": case "G1": case "A1": case "B1":
                // 更新されているかをチェックして変化があったかを取得する
                Boolean bResultS1 = map.get(key.substring(0, 1) + "S");
                Boolean bResultF1 = map.get(key.substring(0, 1) + "F");
                retSymbol = ((bResultS1 != null && bResultS1) || (bResultF1 != null && bResultF1)) ?
                        ChangeSymbol.eChangeSymbolNatural : ChangeSymbol.eChangeSymbolNothing;
                break;
            case "C2":
                // C2 は変化無しが確定
                retSymbol = ChangeSymbol.eChangeSymbolNothing;
                break;
            default:
                // 休符も変化なし
                retSymbol = ChangeSymbol.eChangeSymbolNothing;
                break;
        }
        return retSymbol;
    }

    /**
     * 音符データの設定
     *
     * @param hashMap 音符データHashMap
     * @param key 音長
     * @param drawableId 音符画像Id
     * @param whiteRectStep 五線譜１行サイズ
     * @param resizeRate 圧縮率
     * @param stopSize 自動演奏時の停止タイミングサイズ
     */
    private void setOnpuHashMap(HashMap<Float, Bitmap> hashMap, Float key, int drawableId, int whiteRectStep, float resizeRate, float stopSize) {
        // Scales the decoded image so its height becomes whiteRectStep / resizeRate while its
        // width keeps the aspect ratio. Example: whiteRectStep 60 and resizeRate 0.285714286 give
        // compareRate = 60 / (h * 0.285714286), so the new height is 210 px, or 3.5 staff steps,
        // whatever the source height h.
        Bitmap bitmap = BitmapFactory.decodeResource(mContext.getResources(), drawableId);
        bitmap.setDensity((int)mContext.getResources().getDisplayMetrics().density);
        float compareRate =  whiteRectStep / (bitmap.getHeight() * resizeRate);
        hashMap.put(key, Bitmap.createScaledBitmap(bitmap,
                (int)(bitmap.getWidth() * compareRate),
                (int)(bitmap.getHeight() * compareRate),
                false));
        // The stop size is stored under the same key as the bitmap; executePracticeScroll
        // multiplies the bitmap's width by it to find the point of the note that must reach the
        // reference line.
        mStopSize.put(key, stopSize);
    }

    /**
     * 音符データ行列の設定
     *
     * @param whiteRectStep 五線譜１行サイズ
     */
    private void setOnpuHashMap(int whiteRectStep) {
        // Keys are lengths in quarter-note beats, and negative keys are rests, whose spacing
        // drawScoreBitmap and the scroll methods take with Math.abs. Every value in mPack.times
        // must be one of these keys, because the bitmaps and stop sizes are fetched with it.
        float time1_16 = 0.25f;
        setOnpuHashMap(mOnpuBitmap, time1_16, R.drawable.onpu037, whiteRectStep, 0.285714286f, 0.5f);

        float time1_8 = 0.5f;
        setOnpuHashMap(mOnpuBitmap, time1_8, R.drawable.onpu033, whiteRectStep, 0.285714286f, 0.526315789f);

        float time3_16 = 0.75f;
        setOnpuHashMap(mOnpuBitmap, time3_16, R.drawable.onpu034, whiteRectStep, 0.285714286f, 0.555555556f);

        float time1_4 = 1.0f;
        setOnpuHashMap(mOnpuBitmap, time1_4, R.drawable.onpu005, whiteRectStep, 0.285714286f, 1.0f);

        float time3_8 = 1.5f;
        setOnpuHashMap(mOnpuBitmap, time3_8, R.drawable.onpu006, whiteRectStep, 0.285714286f, 0.666666667f);

        float time1_2 = 2.0f;
        setOnpuHashMap(mOnpuBitmap, time1_2, R.drawable.onpu001, whiteRectStep, 0.285714286f, 1.0f);

        float time1_16R = -0.25f;
        setOnpuHashMap(mOnpuBitmap, time1_16R, R.drawable.onpu069, whiteRectStep, 0.571428572f, 1.0f);

        float time1_8R = -0.5f;
        setOnpuHashMap(mOnpuBitmap, time1_8R, R.drawable.onpu070_r, whiteRectStep, 0.571428572f, 1.0f);

        float time1_4R = -1.0f;
        setOnpuHashMap(mOnpuBitmap, time1_4R, R.drawable.onpu068, whiteRectStep, 0.285714286f, 1.0f);

        float time1_2R = -2.0f;
        setOnpuHashMap(mOnpuBitmap, time1_2R, R.drawable.onpu070_2, whiteRectStep, 1.714285714f, 1.0f);

        float time1_1R = -4.0f;
        setOnpuHashMap(mOnpuBitmap, time1_1R, R.drawable.onpu070, whiteRectStep, 1.714285714f, 1.0f);

        // フラット、シャープ、ナチュラル
        setOnpuHashMap(mOnpuBitmap, KEY_TYPE_FLAT, R.drawable.onpu_flat, whiteRectStep, 0.428571429f, 1.0f);

        setOnpuHashMap(mOnpuBitmap, KEY_TYPE_SHARP, R.drawable.onpu_sharp, whiteRectStep, 0.428571429f, 1.0f);

        setOnpuHashMap(mOnpuBitmap, KEY_TYPE_NATURAL, R.drawable.onpu_natural, whiteRectStep, 0.428571429f, 1.0f);
    }

    /**
     * 音楽演奏同期開始処理
     *
     */
    private void syncMusicStart() {
        // In the auto-scroll modes this thread counts down a shared latch and waits on it, so
        // drawing starts only once every party to the latch is ready.
        switch(SharedMemory.getInstance().getPlayMode()) {
            case eAutoScroll:
            case eAutoScrollNoSound:
                // 準備完了を通知
                CountDownLatchUtil.getInstance().countDown();

                // 全スレッドが処理を開始するまで待つ
                CountDownLatchUtil.getInstance().await();

                // バッファの前半が再生されるのを待つ
                int bufferCompleteTime = AudioTrackUtil.getMinBufferTime();
                // A buffer time of zero or less skips the sleep.
                if( bufferCompleteTime > 0 ) {
                    try {
                        Thread.sleep(bufferCompleteTime);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                break;

            // In practice and game modes no latch is used; the listener is told the first note's
            // button id so the first key can be shown before scrolling begins. This reads
            // sequence[0], so the song must have at least one entry.
            case ePracticePlay:
            case eGamePlay:
                // 最初の音符のボタンIDをリスナーに通知する
                if( mListener != null ) {
                    int id = MusicPlaybackController.getSoundIdOrRest(mPack.sequence[0]);
                    mListener.notifyButtonId(true, id);
                }
                break;

            default:
                break;
        }
    }

    /**
     * パスで楽譜の描画を行う
     *
     * @param path パス
     * @param whiteRectStep 五線譜の１ステップの大きさ
     * @param leftRestSpace 左の余白
     * @param firstMeasureX １小節目の開始横位置
     * @param secondMeasureX ２小節目の開始横位置
     */
    private void pathScoreLine(Path path, int whiteRectStep, int leftRestSpace, float firstMeasureX, float secondMeasureX) {
        // 五線譜の線をパスに登録する
        for (int bn = 0; bn < SCORE_LINE_NUM; bn++) {
            // 五線譜を描く
            path.moveTo(0.0f, (bn + 1) * whiteRectStep);
            // The staff lines sit at y = 1 to 5 steps; with a step of mHeight / 8, rows 6 and 7
            // stay free below the staff for the ledger line drawn under C1.
            path.lineTo(mWidth, (bn + 1) * whiteRectStep);
        }
        // 基準線
        path.moveTo(leftRestSpace, 0.0f);
        // The vertical reference line that notes must reach in practice and game modes.
        path.lineTo(leftRestSpace, mHeight);
        // 第1小節の小節線
        path.moveTo(firstMeasureX, 0.0f);
        path.lineTo(firstMeasureX, mHeight);
        // 第2小節の小節線
        path.moveTo(secondMeasureX, 0.0f);
        path.lineTo(secondMeasureX, mHeight);
    }

    /**
     * 音楽演奏ビットマップの表示
     *
     * @param canvas キャンバス
     * @param path パス
     * @param scoreArrayPos 音符配列の開始位置
     * @param whiteRectStep 五線譜の１ステップの長さ
     * @param scoreLeft 音符の横位置
     * @param measureWidth 一小節の幅
     */
    private void drawScoreBitmap(Canvas canvas, Path path, int scoreArrayPos, int whiteRectStep, float scoreLeft, float measureWidth) {
        // Notes are laid out left to right from scoreArrayPos, each advancing drawPosX by |length|
        // × measureWidth / 4. Example: with measureWidth 540, a quarter note (1.0) takes 135 px
        // and an eighth rest (-0.5) takes 67.5 px.
        canvas.drawColor(Color.WHITE);
        float drawPosX = 0.0f;
        for (int noteCount = scoreArrayPos; noteCount < mPack.times.length; noteCount++) {
            // 表示すべき音符データの取得
            Rect scoreRectSrc =
                    new Rect(0, 0, mOnpuBitmap.get(mPack.times[noteCount]).getWidth(), mOnpuBitmap.get(mPack.times[noteCount]).getHeight());

            // 音程に合わせたY位置を取得する
            float scoreHeight = getNoteHeight(mPack.sequence[noteCount]);

            // 実際の描画位置を取得する
            float noteHeight = whiteRectStep * scoreHeight;
            // Flats are drawn 1.5 steps below the note bitmap's top, and sharps and naturals 2
            // steps below, just left of the note.
            float noteHeightFlat = whiteRectStep * (1.5f + scoreHeight);
            float noteHeightSharpNatural = whiteRectStep * (2.0f + scoreHeight);

            // 音符の描画矩形を求める
            int noteX = (int)(scoreLeft + drawPosX);
            Rect scoreRectDst =
                    new Rect(noteX, (int)noteHeight, noteX + mOnpuBitmap.get(mPack.times[noteCount]).getWidth(),
                            mOnpuBitmap.get(mPack.times[noteCount]).getHeight() + (int) noteHeight);
            drawPosX += Math.abs((mPack.times[noteCount] * measureWidth) / 4.0f);

            // 描画する
            canvas.drawBitmap(mOnpuBitmap.get(mPack.times[noteCount]), scoreRectSrc, scoreRectDst, mPaint);
            drawSharpOrFlatOrNatural(canvas, noteCount, noteX, (int)noteHeightFlat, (int)noteHeightSharpNatural);

            // C1 だったら下線を追加する
            if (mPack.sequence[noteCount].equals("C1")) {
                // The ledger line goes into the path, which run draws after the bitmaps, so the
                // line lies over the note. It starts half a note-width left of noteX.
                int cNoteHeight = whiteRectStep * 6;
                int cNoteWidth = mOnpuBitmap.get(mPack.times[noteCount]).getWidth();
                path.moveTo(noteX - cNoteWidth / 2, cNoteHeight);
                // Notes shorter than a quarter end the line one bitmap width right of noteX;
                // longer notes end it one and a half widths right of noteX.
                if (mPack.times[noteCount] < 1.0f) {
                    // ４分音符より短い音符
                    path.lineTo(noteX + cNoteWidth, cNoteHeight);
                } else {
                    // ４分音符以上の音符
                    path.lineTo(noteX + cNoteWidth + cNoteWidth / 2, cNoteHeight);
                }
            }

            // 画面サイズを超えたらブレークする
            if (scoreRectDst.right > mWidth) {
                break;
            }
        }
    }

    /**
     * フレームレート調整処理
     *
     * @param frameRateTime フレームレート時間
     * @param startTime 処理開始時間
     * @return 処理開始からの経過時間
     */
    private long waitFrameRate(long frameRateTime, long startTime) {
        // フレームレート60以下で画像を演奏にあわせて表示する
        // While practice play waits for the correct key this returns 0, so the next scroll step is
        // 0 and the score stands still. The loop then runs without sleeping. Otherwise it sleeps
        // for the rest of frameRateTime and returns the full time since startTime. With a 16 ms
        // budget and 5 ms of drawing, it sleeps 11 ms and returns about 16.
        long waitTime = 0;
        switch (SharedMemory.getInstance().getPlayMode()) {
            case ePracticePlay:
                if (mScrollType == ScrollType.eWaitCorrectKey) {
                    // 正解キー待ちの間はスクロールしない
                    break;
                }
                // no break.
            default:
                // フレームレートの調整
                waitTime = System.currentTimeMillis() - startTime;
                // If drawing already took longer than frameRateTime, there is no sleep and the
                // larger elapsed time is returned, so the next step scrolls further and keeps pace
                // with the tempo.
                if ((frameRateTime - waitTime) > 0) {
                    try {
                        Thread.sleep(frameRateTime - waitTime);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                waitTime = System.currentTimeMillis() - startTime;
                break;
        }

        return waitTime;
    }

    /**
     * 変化記号の情報を初期化する
     *
     */
    private void clearChangeSymbols() {
        // The map holds the accidentals marked so far in the current measure and is cleared at
        // each measure boundary, so a sharp or flat is shown again in a new measure.
        // mChangeSymbols is indexed like mPack.times, and sequence is read with the same index.
        Map<String, Boolean> map = new HashMap<String, Boolean>();
        map.clear();
        mChangeSymbols = new ChangeSymbol[mPack.times.length];
        float totalTime = 0.0f;
        for (int i = 0; i < mPack.times.length; i++) {
            // 音符ごとの変化記号を判定する
            mChangeSymbols[i] = checkChangeSymbol(mPack.sequence[i], map);
            // A sharp or flat pitch is recorded only the first time it is marked, which makes
            // later uses of that pitch in the same measure come out as Nothing in
            // checkChangeSymbol.
            Boolean checkSymbol = map.get(mPack.sequence[i]);
            if (checkSymbol == null && (mChangeSymbols[i] == ChangeSymbol.eChangeSymbolFlat
                    || mChangeSymbols[i] == ChangeSymbol.eChangeSymbolSharp)) {
                map.put(mPack.sequence[i], true);
            }

            // 小節の区切りで変化記号の記録をリセットする
            totalTime += Math.abs(mPack.times[i]);
            // Measures are four beats, and the reset happens only when the running total lands
            // exactly on a multiple of 4. Example: lengths 1, 1, 0.5, 0.5, 1 reach 4.0 and clear
            // the map. Quarter-beat sums are exact in float, so the equality test holds for these
            // lengths.
            if (totalTime % 4.0f == 0.0f) {
                map.clear();
            }
        }
    }

    /**
     * 表示スレッド
     *
     */
    @Override
    public void run() {
        // ハンドラを確立
        mHandler = new Handler(mContext.getMainLooper());

        // 五線譜１ステップの高さ
        int whiteRectStep = mHeight / 8;

        // 一小節の描画幅
        int measureWidth = mWidth / 2;

        // 基準線の位置
        int leftRestSpace = measureWidth / 4 / 2;

        // 小節位置
        MeasureScrollPack measurePack = new MeasureScrollPack();
        // Layout example: a 1080×480 surface gives whiteRectStep 60, measureWidth 540 (two
        // measures on screen), the reference line at 540 / 4 / 2 = 67 px, and bar lines starting
        // at 540 and 1080.
        measurePack.firstMeasureX = measureWidth;
        measurePack.secondMeasureX = measurePack.firstMeasureX + measureWidth;

        // スクロールポジション
        NormalScrollPack normalScrollPack = new NormalScrollPack();
        PracticeScrollPack practiceScrollPack = new PracticeScrollPack();

        // 音符の描画位置（若干の余白を取る）
        normalScrollPack.scoreLeft = measureWidth / 32.0f;
        // The first note starts measureWidth / 32 px from the left edge (16.875 px for a 540 px
        // measure); the practice position and the drawn position begin together.
        practiceScrollPack.playingScoreLeft = normalScrollPack.scoreLeft;
        practiceScrollPack.scoreBaseArrayPos = 0;
        normalScrollPack.scoreArrayPos = 0;

        // 音符データ行列の設定
        setOnpuHashMap(whiteRectStep);

        // One Path is reused and reset on every frame, so it holds only the current frame's lines.
        Path path = new Path();

        // 変化記号の情報を初期化する
        clearChangeSymbols();

        // 音楽演奏同期処理を開始する
        syncMusicStart();

        // 処理開始時の時間を取得する
        long startTime = System.currentTimeMillis();

        // 音符IDを更新する
        mNoteId = MusicPlaybackController.getSoundIdOrRest(mPack.sequence[normalScrollPack.scoreArrayPos]);
        // The first note's id is set after syncMusicStart, so receiveButtonId can match it as soon
        // as the loop runs; the switch time also starts here, after any latch wait or buffer
        // sleep.
        mNoteSwitchTime = System.currentTimeMillis();

        // 表示スレッド・ループ
        while (mThread != null) {
            // パスのリセット
            path.reset();

            // 楽譜の描画
            pathScoreLine(path, whiteRectStep, leftRestSpace, measurePack.firstMeasureX, measurePack.secondMeasureX);

            // キャンバスを取得する
            Canvas canvas = mHolder.lockCanvas();
            // lockCanvas returns null while the surface cannot be drawn; that frame is skipped and
            // the loop checks mThread again.
            if (canvas == null) {
                continue;
            }
            canvas.drawColor(Color.WHITE);

            // 楽譜ビットマップの描画
            drawScoreBitmap(canvas, path, normalScrollPack.scoreArrayPos, whiteRectStep, normalScrollPack.scoreLeft, measureWidth);

            // パスを描画
            canvas.drawPath(path, mPaint);

            // 描画したキャンバスをサーフェイスに適用する
            mHolder.unlockCanvasAndPost(canvas);

            // フレームレートの調整
            long elapseTime = waitFrameRate(16, startTime);
            // startTime is reset after the wait, so each frame measures only its own time. The
            // step that follows moves one measure every 240000 / tempo ms, which is four beats at
            // tempo beats per minute. Example: measureWidth 540, 16 ms and tempo 120 give 540 × 16
            // × 120 / 240000 = 4.32 px.
            startTime = System.currentTimeMillis();

            // スクロール処理
            float moveStep = ((float)measureWidth * elapseTime * mPack.tempo / 240000.0f);

            // リズム確認処理
            if(executePracticeScroll(practiceScrollPack, moveStep, measureWidth, leftRestSpace)) {
                // eScrollEnd stops receiveButtonId from scoring eBad for presses after the end,
                // and leaving the loop lets executePostRenderer run on this thread.
                mScrollType = ScrollType.eScrollEnd;
                mListener.notifyScrollEnd();
                break;
            }
            // The corrected step may be shorter than the tempo step, so the note stops exactly on
            // the reference line. The notes and bar lines use the same step and stay aligned with
            // the practice position.
            moveStep = practiceScrollPack.correctMoveStep;

            // 動画スクロール処理
            executeNormalScroll(normalScrollPack, moveStep, measureWidth);

            // 楽譜スクロール処理
            executeMeasureScroll(measurePack, moveStep, measureWidth);
        }

        // 演奏終了後の処理を行う
        executePostRenderer();
    }

    /**
     * 音楽演奏用動画スクロール
     *
     * @param normalScrollPack 音楽演奏用スクロールデータ
     * @param moveStep スクロール移動量
     * @param measureWidth 小節の幅
     */
    private void executeNormalScroll(@NonNull NormalScrollPack normalScrollPack, float moveStep, int measureWidth) {
        // When the first drawn note's bitmap is fully past the left edge, drawing starts from the
        // next note, and scoreLeft moves by the dropped note's spacing. Example: scoreLeft -40,
        // width 30 and a 135 px quarter note give -10 < 0, so scoreLeft becomes 95. At most one
        // note is dropped per frame.
        normalScrollPack.scoreLeft -= moveStep;
        if (normalScrollPack.scoreArrayPos < mPack.times.length) {
            if ((normalScrollPack.scoreLeft + mOnpuBitmap.get(mPack.times[normalScrollPack.scoreArrayPos]).getWidth()) < 0) {

                normalScrollPack.scoreLeft += (Math.abs(mPack.times[normalScrollPack.scoreArrayPos]) * measureWidth / 4.0f);
                normalScrollPack.scoreArrayPos++;
            }
        }
    }

    /**
     * 音楽演奏リズム確認スクロール
     *
     * @param practiceScrollPack リズム確認スクロールデータ
     * @param moveStep スクロール移動量
     * @param measureWidth 小節の幅
     * @param leftRestSpace 基準線の位置
     * @return スコア終了ならtrue
     */
    private boolean executePracticeScroll(@NonNull PracticeScrollPack practiceScrollPack, float moveStep, int measureWidth, int leftRestSpace) {
        // スクロールを補正する場合がある
        practiceScrollPack.correctMoveStep = moveStep;
        // The method alternates two phases through mIsAcceptStatus. In the first, the current
        // note's left edge reaching the reference line makes it the note to play. In the second,
        // its stop point (left edge plus width × stop size) reaching the line ends its window and
        // moves to the next note.
        practiceScrollPack.playingScoreLeft -= practiceScrollPack.correctMoveStep;
        // The index may equal the array length, so one last pass can still detect the end; at that
        // point the stop point is the left edge itself.
        if (practiceScrollPack.scoreBaseArrayPos <= mPack.times.length) {
            float stopNoteSize;
            if (practiceScrollPack.scoreBaseArrayPos < mPack.times.length) {
                stopNoteSize = mOnpuBitmap.get(mPack.times[practiceScrollPack.scoreBaseArrayPos]).getWidth() * mStopSize.get(mPack.times[practiceScrollPack.scoreBaseArrayPos]);
            } else {
                stopNoteSize = 0.0f;
            }
            float checkX = practiceScrollPack.playingScoreLeft + stopNoteSize;
            if (mIsAcceptStatus // スクロール状態かつ
                    && checkX <= leftRestSpace) {

                // スクロール状態を解除してリズムを取る
                mIsAcceptStatus = false;

                // 補正用スクロール機能
                float sub = 0 - (checkX - leftRestSpace);
                practiceScrollPack.correctMoveStep -= sub;

                // スコア終了か？
                if (practiceScrollPack.scoreBaseArrayPos == mPack.times.length) {
                    //スコア終了のため処理を終了する
                    return true;
                } else {
                    // The practice position moves on to the next note's left edge by the note's
                    // spacing; adding sub cancels the part of the move that was taken off the
                    // step.
                    practiceScrollPack.playingScoreLeft += Math.abs(mPack.times[practiceScrollPack.scoreBaseArrayPos] * measureWidth / 4.0f) + sub;

                    if (mListener != null) {
                        // A sounded note still in eAcceptCorrectKey was not pressed in time and
                        // becomes eWaitCorrectKey. In practice mode that makes waitFrameRate
                        // return 0, which freezes the scroll until receiveButtonId sees the right
                        // key. Rests have a negative id and simply keep scrolling.
                        if (mNoteId >= 0) {
                            if (mScrollType == ScrollType.eAcceptCorrectKey) {
                                mScrollType = ScrollType.eWaitCorrectKey;
                            }
                        } else {
                            mScrollType = ScrollType.eScroll;
                        }
                        // 次のポジションに移動する
                        practiceScrollPack.scoreBaseArrayPos++;
                    }
                }
            } else if (!mIsAcceptStatus // リズム取る状態かつ
                    && practiceScrollPack.playingScoreLeft <= leftRestSpace) {

                // スクロール状態にする
                mIsAcceptStatus = true;
                if (mListener != null) {
                    if (practiceScrollPack.scoreBaseArrayPos == mPack.times.length) {
                        //スコア終了のため処理を終了する
                        return true;
                    } else {
                        switch (SharedMemory.getInstance().getPlayMode()) {
                            case eGamePlay:
                                // 正解が押されず次にいく状態は不正解扱いとする
                                if (mScrollType == ScrollType.eWaitCorrectKey) {
                                    // The listener is reached through the main-thread handler here
                                    // because this code runs on the drawing thread; a note still
                                    // waiting when the next note becomes due counts as eBad in
                                    // game mode.
                                    mHandler.post(() -> {
                                        mListener.notifyGameEvaluation(MusicPlaybackController.GameEvaluationType.eBad);
                                    });
                                }
                                break;
                            default:
                                break;
                        }
                        mScrollType = ScrollType.eAcceptCorrectKey;
                        // The switch time recorded with the new id is what receiveButtonId uses to
                        // time the player's press.
                        mNoteId = MusicPlaybackController.getSoundIdOrRest(mPack.sequence[practiceScrollPack.scoreBaseArrayPos]);

                       // 変更を通知する
                       mListener.notifyButtonId(true, mNoteId);
                       mNoteSwitchTime = System.currentTimeMillis();
                    }
                }
            }
        }

        return false;
    }

    /**
     * 音楽演奏用小節スクロール
     *
     * @param measurePack 小節スクロールパック
     * @param moveStep スクロール移動量
     * @param measureWidth 小節の幅
     */
    private void executeMeasureScroll(@NonNull MeasureScrollPack measurePack, float moveStep, int measureWidth) {
        // Two bar lines one measure apart scroll with the notes; once the first passes x = 0, the
        // second takes its place and a new one is set a measure further on. Example: -2 and 538
        // become 538 and 1078.
        measurePack.firstMeasureX -= moveStep;
        measurePack.secondMeasureX -= moveStep;
        if (measurePack.firstMeasureX < 0.0f) {
            measurePack.firstMeasureX = measurePack.secondMeasureX;
            measurePack.secondMeasureX = measurePack.firstMeasureX + measureWidth;
        }
    }

    /**
     * 変化記号があれば描画する
     *
     * @param canvas キャンバス
     * @param scoreArrayPos 音階配列インデックス
     * @param noteX 音符のX位置
     * @param noteHeightFlat フラットの描画位置
     * @param noteHeightSharpNatural シャープとナチュラルの描画位置
     */
    private void drawSharpOrFlatOrNatural(Canvas canvas, int scoreArrayPos, int noteX, int noteHeightFlat, int noteHeightSharpNatural) {
        // The symbol comes from mChangeSymbols, worked out once in clearChangeSymbols, and is
        // drawn with its right edge at noteX, directly left of the note.
        float symbolType = 0.0f;
        int finalHeight = 0;
        switch (mChangeSymbols[scoreArrayPos]) {
            case eChangeSymbolNatural:
                symbolType = KEY_TYPE_NATURAL;
                finalHeight = noteHeightSharpNatural;
                break;
            case eChangeSymbolSharp:
                symbolType = KEY_TYPE_SHARP;
                finalHeight = noteHeightSharpNatural;
                break;
            case eChangeSymbolFlat:
                symbolType = KEY_TYPE_FLAT;
                finalHeight = noteHeightFlat;
                break;
            default:
                return;
        }

        // 表示すべき記号データの取得
        Rect scoreRectSrc =
                new Rect(0, 0, mOnpuBitmap.get(symbolType).getWidth(), mOnpuBitmap.get(symbolType).getHeight());
        Rect scoreRectDst =
                new Rect(noteX - mOnpuBitmap.get(symbolType).getWidth(), finalHeight,
                        noteX, mOnpuBitmap.get(symbolType).getHeight() + finalHeight);

        // 描画する
        canvas.drawBitmap(mOnpuBitmap.get(symbolType), scoreRectSrc, scoreRectDst, mPaint);
    }

    /**
     * ボタンIDの受信
     *
     * @param buttonId ボタンID
     */
    public void receiveButtonId(int buttonId) {

        // Changes mScrollType and reads mNoteId, which are volatile fields the drawing thread also
        // uses. In practice mode, only a press matching the current note resumes scrolling, and a
        // wrong key does nothing.
        switch(SharedMemory.getInstance().getPlayMode()) {
            case ePracticePlay:
                // 音符IDが一致する場合のみスクロールを再開する
                if (mNoteId == buttonId) {
                    if (mScrollType == ScrollType.eAcceptCorrectKey || mScrollType == ScrollType.eWaitCorrectKey) {
                        // スクロールに移動する
                        mScrollType = ScrollType.eScroll;
                    }
                }
                break;

            case eGamePlay:
                // リスナーが登録済みの場合
                if (mListener != null) {
                    // 音符IDが一致する場合のみスクロールを再開する
                    if ((mScrollType == ScrollType.eAcceptCorrectKey
                            || mScrollType == ScrollType.eWaitCorrectKey) && mNoteId == buttonId) {
                        // スクロールに移動する
                        mScrollType = ScrollType.eScroll;
                        // The base window is one fifth of a beat in ms. Example: tempo 120 gives
                        // 60 / 120 × 1000 / 5 = 100 ms, so a press under 100 ms after the note
                        // became due is perfect, under 200 ms great, and otherwise good.
                        long baseEvaluationMillisecond = (long)(60.0f / mPack.tempo * 1000.0f / 5.0f);
                        long elapsedTime = System.currentTimeMillis() - mNoteSwitchTime;
                        if( elapsedTime < baseEvaluationMillisecond ) {
                            // 基準時間以内なら完璧
                            mListener.notifyGameEvaluation(MusicPlaybackController.GameEvaluationType.ePerfect);
                        } else if( elapsedTime < baseEvaluationMillisecond * 2 ) {
                            // 基準時間の２倍以内ならグレート
                            mListener.notifyGameEvaluation(MusicPlaybackController.GameEvaluationType.eGreat);
                        } else {
                            // それ以外はグッド
                            mListener.notifyGameEvaluation(MusicPlaybackController.GameEvaluationType.eGood);
                        }
                    } else {
                        // Any other press before the end scores eBad: a wrong key, or a repeat
                        // press once the note is answered and the state is eScroll.
                        if( mScrollType != ScrollType.eScrollEnd ) {
                            // 不正解
                            mListener.notifyGameEvaluation(MusicPlaybackController.GameEvaluationType.eBad);
                        }
                    }
                }
                break;

            default:
                break;
        }
    }

    /**
     * 後処理を行う
     *
     */
    private void executePostRenderer() {
        // In game mode the listener gets id -1 with true before the rating is shown; in other
        // modes it gets -1 with false, and the thread then ends.
        switch (SharedMemory.getInstance().getPlayMode()) {
            case eGamePlay:
                if (mListener != null) {
                    mListener.notifyButtonId(true, -1);
                }
                executeEvaluation();
                break;

            default:
                if( mListener != null ) {
                    mListener.notifyButtonId(false, -1);
                }
                break;
        }
    }

    /**
     * 評価数の通知
     *
     * @param evaluationValues 評価数の配列
     */
    public void notifyEvaluation(int[] evaluationValues) {
        // The array is indexed by the ordinal of GameEvaluationType and is read once, after the
        // scroll loop ends; if it is still null then, no rating is shown.
        mEvaluationValues = evaluationValues;
    }

    /**
     * 評価表示処理
     *
     */
    private void executeEvaluation( ) {
        // Only sounded notes (id >= 0) count toward scoreNum. Penalty points are 1 per great, 3
        // per good and 10 per bad, and perfect costs nothing.
        if( mEvaluationValues != null ) {
            // 言語によって表示を切り替える
            String lang = Locale.getDefault().getLanguage();
            int scoreNum = 0;
            for( int i = 0; i < mPack.sequence.length; i++ ) {
                // 有音符の時
                if( MusicPlaybackController.getSoundIdOrRest(mPack.sequence[i]) >= 0 ) {
                    scoreNum++;
                }
            }
            int infoSum = 0;
            int greatNum = mEvaluationValues[MusicPlaybackController.GameEvaluationType.eGreat.ordinal()];
            int goodNum = mEvaluationValues[MusicPlaybackController.GameEvaluationType.eGood.ordinal()];
            int badNum = mEvaluationValues[MusicPlaybackController.GameEvaluationType.eBad.ordinal()];
            infoSum += greatNum;
            infoSum += goodNum * 3;
            infoSum += badNum * 10;

            // 文字列による言語の選択
            int localeNum = 0;
            // Japanese selects the second row of images; every other language uses the first.
            if( lang.equals("ja") )
                localeNum = 1;

            // 評価値で表彰内容を評価
            int evalPos;
            // Thresholds scale with the number of notes. Example: with 30 notes, 3 greats and 2
            // goods give 9 < 10, a perfect; a single bad gives 10, which is not below 30 / 3, so
            // it is great; below 30 is great, below 150 good, and anything else bad.
            if( infoSum < scoreNum / 3 ) {
                // パーフェクト
                evalPos = 0;
            } else if ( infoSum < scoreNum ) {
                // グレート
                evalPos = 1;
            } else if (infoSum < scoreNum * 5) {
                // グッド
                evalPos = 2;
            } else {
                // バッド
                evalPos = 3;
            }

            // 表彰ビットマップ
            Bitmap bitmap = BitmapFactory.decodeResource(mContext.getResources(), EVALUATION_RESULT_BITMAP_IDS[localeNum][evalPos]);

            // ゲーム評価の更新
            updateGameEvaluation(evalPos);

            // 結果を表彰台画像で表示する
            while( mIsPostRenderer ) {
                // キャンバスの取得
                Canvas canvas = mHolder.lockCanvas();
                // The rating image is stretched to the whole surface and redrawn on each pass
                // until surfaceDestroyed clears mIsPostRenderer.
                if( canvas == null ) {
                    continue;
                }

                // 画像の描画
                canvas.drawColor(Color.WHITE);
                Rect src = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
                Rect dst = new Rect(0, 0, mWidth, mHeight);
                canvas.drawBitmap(bitmap, src, dst, mPaint);

                // キャンバスをパブリッシュ（適用）する
                mHolder.unlockCanvasAndPost(canvas);
            }
        }
    }

    /**
     * ゲーム評価の更新
     *
     * @param evalPos 評価ID
     */
    private void updateGameEvaluation(int evalPos) {
        // The stored level for the song is 3 for perfect, 2 for great and 1 for good, with 0 when
        // nothing is stored. Each case writes only a level at least as high as the stored one, so
        // the record never drops, and a bad rating writes nothing. Example: a stored 2 stays 2
        // after a good result.
        int nowType = SharedPreferencesUtil.getInstance().read(mContext,
                mPack.key, 0);
        switch (evalPos) {
            case 0:
                // パーフェクトなので最大値をセットする
                SharedPreferencesUtil.getInstance().write(mContext,
                        mPack.key, 3);
                break;
            case 1:
                // 最大値ではない場合のみ更新する
                if( nowType != 3 )
                    SharedPreferencesUtil.getInstance().write(mContext,
                            mPack.key, 2);
                break;
            case 2:
                // 最大値、２位でない場合のみ更新する
                if( nowType != 3 && nowType != 2 ) {
                    SharedPreferencesUtil.getInstance().write(mContext,
                            mPack.key, 1);
                }
            default:
                break;
        }
    }
}
