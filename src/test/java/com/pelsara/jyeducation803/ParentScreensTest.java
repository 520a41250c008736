package com.pelsara.jyeducation803;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.lzy.okgo.model.Progress;
import com.pelsara.jyeducation803.activity.ParentManage;
import com.pelsara.jyeducation803.activity.UpdateRecordActivity;
import com.pelsara.jyeducation803.business.InitDataBusiness;
import com.pelsara.jyeducation803.dao.UpdateRecordDao;
import com.pelsara.jyeducation803.download.MFileDownloadListener;
import com.pelsara.jyeducation803.entity.UpdateRecord;
import com.pelsara.jyeducation803.model.ApkModel;
import com.pelsara.jyeducation803.storage.StoragePaths;
import com.pelsara.jyeducation803.utility.CommonUtils;
import com.pelsara.jyeducation803.utility.DateTools;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 17: the update record that ParentManage opens. Job 22: ParentManage's QR code. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ParentScreensTest extends AppTestBase {

    @Test
    public void updateRecordListsTheLast100DownloadsNewestFirst() throws Exception {
        new InitDataBusiness(app).initDatabase();
        final UpdateRecordDao dao = new UpdateRecordDao(app);
        for (int i = 1; i <= 100; i++) {
            dao.insert(record(i == 100 ? "audio/ergetongyao" : "qimengyingyu", i == 99 ? "/README" : "/lesson" + i + ".v2.mp4",
                    "2024-05-01 10:00:" + (i % 60)));
        }
        // The newest record comes from a finished download.
        ApkModel model = new ApkModel(1, "qinzigushi/story.mp3", "http://localhost:18080/files/qinzigushi/story.mp3",
                StoragePaths.rootDir + "audio/qinzigushi/");
        Progress progress = new Progress();
        progress.extra1 = model;
        progress.status = Progress.FINISH;
        new MFileDownloadListener(app, "tag").handleFinished(new File(model.folder, "story.mp3"), progress);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return dao.listRecent().get(0).getName().equals("/story.mp3");
            }
        }, 5000);

        ParentManage parent = Robolectric.buildActivity(ParentManage.class).setup().get();
        parent.findViewById(R.id.as).performClick();
        Intent intent = shadowOf(parent).getNextStartedActivity();
        assertEquals(UpdateRecordActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<UpdateRecordActivity> controller = Robolectric.buildActivity(UpdateRecordActivity.class, intent).create();
        final ListView list = (ListView) controller.get().findViewById(R.id.resource_list);
        // the list gets the records only with the worker's message on the UI thread
        joinThreadsOf(UpdateRecordActivity.class);
        assertEquals(0, list.getAdapter().getCount());
        UpdateRecordActivity records = controller.start().postCreate(null).resume().visible().get();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getAdapter().getCount() == 100;
            }
        }, 5000);

        View newest = row(list, 0);
        assertEquals("1.", text(newest, R.id.gf));
        assertEquals("qinzigushi", text(newest, R.id.gm));
        assertEquals("/story", text(newest, R.id.gi));
        assertTrue(text(newest, R.id.g8).startsWith(DateTools.getCurrentDate() + " "));
        // "audio" shows as its label; a name is cut at its last dot, if it has one.
        View next = row(list, 1);
        assertEquals(records.getString(R.string.bq) + "/ergetongyao", text(next, R.id.gm));
        assertEquals("/lesson100.v2", text(next, R.id.gi));
        assertEquals("2024-05-01 10:00:40", text(next, R.id.g8));
        assertEquals("/README", text(row(list, 2), R.id.gi));
        // The oldest of the 101 records is left out.
        assertEquals("100.", text(row(list, 99), R.id.gf));
        assertEquals("/lesson2.v2", text(row(list, 99), R.id.gi));
    }

    @Test
    public void parentMenuQrCodeDecodesToItsText() throws Exception {
        ParentManage parent = Robolectric.buildActivity(ParentManage.class).setup().get();
        final ImageView qrCode = (ImageView) parent.findViewById(R.id.cj);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return qrCode.getDrawable() instanceof BitmapDrawable;
            }
        }, 5000);
        Bitmap bitmap = ((BitmapDrawable) qrCode.getDrawable()).getBitmap();
        assertEquals((int) (CommonUtils.getScreenMetrics(parent).heightPixels * 0.272f), bitmap.getWidth());
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        BinaryBitmap image = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels)));
        assertEquals(parent.getString(R.string.ei), new MultiFormatReader().decode(image).getText());
    }

    private static UpdateRecord record(String path, String name, String datetime) {
        UpdateRecord record = new UpdateRecord();
        record.setPath(path);
        record.setName(name);
        record.setDatetime(datetime);
        return record;
    }

    private static View row(ListView list, int position) {
        ListAdapter adapter = list.getAdapter();
        return adapter.getView(position, null, list);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
