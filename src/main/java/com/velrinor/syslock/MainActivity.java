/*
 * Main screen that shows the device model and a switch for whether the system partition is locked,
 * and changes that state through PartitionLocker once root access is confirmed. On start, a worker
 * thread reads the current lock state, and applyLockState then repaints the colors, status text
 * and switch on the UI thread. Toggling the switch disables it and shows a loading view. A
 * PartitionLocker callback later re-enables the switch, sets it, and either offers a reboot or
 * shows the error message. Each time code changes the switch, it detaches the activity's listener
 * first so the change does not run onCheckedChanged again.
 */
package com.velrinor.syslock;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.PopupMenu;
import android.widget.Switch;
import android.widget.TextView;

import carbon.widget.ImageView;

import com.velrinor.syslock.util.MessageHelper;
import com.velrinor.syslock.util.PartitionLocker;
import com.velrinor.syslock.util.RootChecker;

import java.util.HashMap;

import kotlin.jvm.internal.Ref;
import kotlin.text.Regex;

public final class MainActivity extends AppCompatActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
    /**
     * Lazily created map from a view id to the View found for it; only getCachedView fills it.
     */
    private HashMap viewCache;

    /**
     * Builds a popup anchored to the tapped view with a single item of id 0; picking it opens
     * AboutActivity.
     */
    private final void showMoreMenu(View view) {
        PopupMenu popupMenu = new PopupMenu(this, view);

        popupMenu.getMenu().add(0, 0, 0, "关于");

        // MenuItem.OnMenuItemClickListener, PopupMenu.OnMenuItemClickListener
        final class MenuItemClickListener  implements MenuItem.OnMenuItemClickListener, PopupMenu.OnMenuItemClickListener {
            MenuItemClickListener() {
            }

            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Only item id 0 is ever added, so this one case covers every item, and the
                // handler reports each click as consumed.
                switch (item.getItemId()) {
                    case 0:
                        MainActivity.this.startActivity(new Intent(MainActivity.this, AboutActivity.class));
                }
                return true;
            }
        }


        popupMenu.setOnMenuItemClickListener((PopupMenu.OnMenuItemClickListener)(new MenuItemClickListener()));
        popupMenu.show();
    }

    /**
     * The argument is the state just applied, true meaning the partition was unlocked, and it
     * picks the message; the positive button reboots through RebootDialogListener, while the
     * negative button has a null listener and only closes the dialog.
     */
    private final void promptReboot(boolean unlockSucc) {

        String message;
        if (unlockSucc)
            message = "已成功解锁System分区，重启生效。\n\n注：解锁System分区后，可能导致OTA升级失败，建议OTA之前恢复至锁定状态";
        else
            message = "已成功上锁System分区，重启生效。\n\n注：上锁之后，您可能将无法修改系统文件。";

        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setNegativeButton("稍后重启", null)
                .setPositiveButton("立即重启", RebootDialogListener.instance)
                .show();
    }

    private final void applyLockState(final boolean locked) {

        // The work is posted to the UI thread because onCreate calls this from a worker thread;
        // the success callbacks also call it after their own switch update.
        this.runOnUiThread((Runnable)(new Runnable() {
            @Override
            public final void run() {
                // Locked uses colorAccent1 for the background and colorAccent for the tint and
                // text, and unlocked swaps the two; so locked=true gives a colorAccent1 background
                // with colorAccent text.
                int backgroundColor = !locked ? getResources().getColor(R.color.colorAccent) : getResources().getColor(R.color.colorAccent1);
                int foregroundColor;
                if (locked) {
                    foregroundColor = getResources().getColor(R.color.colorAccent);
                } else {
                    foregroundColor = getResources().getColor(R.color.colorAccent1);
                }

                ((ConstraintLayout)getCachedView(R.id.v_bg)).setBackgroundColor(backgroundColor); //背景
                ((ImageView)getCachedView(R.id.btn_menu)).setTint(foregroundColor); //菜单图标
                ((TextView)getCachedView(R.id.tv_model)).setTextColor(foregroundColor); // 型号
                ((TextView)getCachedView(R.id.tv_version)).setTextColor(foregroundColor); // 版本
                ((TextView)getCachedView(R.id.tv_state)).setTextColor(foregroundColor); //状态
                // state
                ((TextView)getCachedView(R.id.tv_state)).setText(locked ? getString(R.string.main_state_lock_locked) : getString(R.string.main_state_lock_unlocked));
                // lock switch
                // 清除事件监听
                ((Switch)getCachedView(R.id.switch_lock)).setOnCheckedChangeListener(null);
                //变更状态
                ((Switch)getCachedView(R.id.switch_lock)).setChecked(locked);
                // 恢复事件监听
                ((Switch)getCachedView(R.id.switch_lock)).setOnCheckedChangeListener((CompoundButton.OnCheckedChangeListener)MainActivity.this);
            }
        }));
    }

    /**
     * Starts the lock operation. Each callback re-enables the switch and hides the loading view
     * that onCheckedChanged showed. Success then sets the switch on and offers a reboot, while
     * failure turns the switch back off and shows msg.
     */
    private final void lockSystemPartition() {

        // Mutable holder captured by the inner classes; element stays true, the state being
        // requested, so failure restores the switch to !true, which is off.
        Ref.BooleanRef state = new Ref.BooleanRef();
        state.element = true;

        PartitionLocker.lock((new PartitionLocker.Callback() {
            @Override
            public void onSuccess() {
                MainActivity.this.runOnUiThread((Runnable)(new Runnable() {
                    @Override
                    public final void run() {
                        ((Switch)getCachedView(R.id.switch_lock)).setEnabled(true);
                        getCachedView(R.id.mlv_load).setVisibility(View.GONE);
                        //改变状态
                        ((Switch)getCachedView(R.id.switch_lock)).setOnCheckedChangeListener(null);
                        ((Switch)getCachedView(R.id.switch_lock)).setChecked(true);
                        ((Switch)getCachedView(R.id.switch_lock)).setOnCheckedChangeListener((CompoundButton.OnCheckedChangeListener)MainActivity.this);

                        // !state.element is false here, so promptReboot shows the locked message.
                        promptReboot(!state.element);
                    }
                }));

                // Posts a second UI update that repaints the colors and status text for the locked
                // state and sets the switch on again.
                applyLockState(true);

            }

            @Override
            public void onFailure(final String msg) {
                MainActivity.this.runOnUiThread((Runnable)(new Runnable() {
                    @Override
                    public final void run() {
                        ((Switch)getCachedView(R.id.switch_lock)).setEnabled(true);
                        getCachedView(R.id.mlv_load).setVisibility(View.GONE);
                        //改变状态回去
                        ((Switch)getCachedView(R.id.switch_lock)).setOnCheckedChangeListener(null);
                        ((Switch)getCachedView(R.id.switch_lock)).setChecked(!state.element);
                        ((Switch)getCachedView(R.id.switch_lock)).setOnCheckedChangeListener((CompoundButton.OnCheckedChangeListener)MainActivity.this);
                    }
                }));
                // Called directly from the callback, not inside the posted Runnable.
                MessageHelper.showMessage(MainActivity.this, msg);

            }
        }));
    }

    /**
     * Mirror of lockSystemPartition for unlocking. The requested state is false, so success shows
     * the unlocked message and failure sets the switch back on.
     */
    private final void unlockSystemPartition() {
        Ref.BooleanRef state = new Ref.BooleanRef();
        state.element = false;

        PartitionLocker.unlock((new PartitionLocker.Callback() {
            @Override
            public void onSuccess() {
                MainActivity.this.runOnUiThread((Runnable)(new Runnable() {
                    @Override
                    public final void run() {
                        ((Switch)getCachedView(R.id.switch_lock)).setEnabled(true);
                        getCachedView(R.id.mlv_load).setVisibility(View.GONE);
                        //改变状态
                        ((Switch)getCachedView(R.id.switch_lock)).setOnCheckedChangeListener(null);
                        ((Switch)getCachedView(R.id.switch_lock)).setChecked(false);
                        ((Switch)getCachedView(R.id.switch_lock)).setOnCheckedChangeListener((CompoundButton.OnCheckedChangeListener)MainActivity.this);

                        // !false is true, so promptReboot shows the unlocked message.
                        promptReboot(!state.element);
                    }
                }));

                // Repaints the colors and status text for the unlocked state after the switch was
                // set off above.
                applyLockState(false);

            }

            @Override
            public void onFailure(final String msg) {
                MainActivity.this.runOnUiThread((Runnable)(new Runnable() {
                    @Override
                    public final void run() {
                        ((Switch)getCachedView(R.id.switch_lock)).setEnabled(true);
                        getCachedView(R.id.mlv_load).setVisibility(View.GONE);
                        //改变状态回去
                        ((Switch)getCachedView(R.id.switch_lock)).setOnCheckedChangeListener(null);
                        ((Switch)getCachedView(R.id.switch_lock)).setChecked(!state.element);
                        ((Switch)getCachedView(R.id.switch_lock)).setOnCheckedChangeListener((CompoundButton.OnCheckedChangeListener)MainActivity.this);
                    }
                }));
                MessageHelper.showMessage(MainActivity.this, msg);
            }
        }));
    }

    /**
     * Calls findViewById only when the cache holds no non-null entry for the id. Once found, a
     * view is reused for the life of the activity. A null result is stored but is looked up again
     * on the next call.
     */
    public View getCachedView(int id) {
        if (viewCache == null)
            viewCache = new HashMap();

        View view = (View)viewCache.get(Integer.valueOf(id));
        if (view == null) {
            view = this.findViewById(id);
            viewCache.put(Integer.valueOf(id), view);
        }

        return view;
    }

    /**
     * 获得设备型号
     */
    public final String getDeviceModel() {
        // A null Build.MODEL skips the trimming and yields "Unknown device".
        String model = Build.MODEL;
        if (model != null) {
            CharSequence chars = model;
            // start walks forward past leading characters <= ' ', which covers space and control
            // characters; once a non-whitespace one is found, end walks back over trailing ones.
            int end = chars.length() - 1;
            boolean startFound = false;
            int start = 0;

            // trim leading and trailing whitespace
            while (start <= end) {
                // startFound chooses which end is tested: the front while leading whitespace is
                // being skipped, then the back.
                boolean isWhitespace = chars.charAt(startFound ? end : start) <= ' ';
                if (!startFound) {
                    if (!isWhitespace) {
                        startFound = true;
                    } else {
                        start++;
                    }
                    // Each pass moves start, sets startFound or moves end, so the loop ends; an
                    // all-whitespace model leaves start = end + 1 and gives an empty string.
                    continue;
                }
                if (!isWhitespace) {
                    break;
                }
                end--;
            }

            CharSequence trimmed = chars.subSequence(start, end + 1).toString();
            // Removes all whitespace that is left, inner spaces included; for example " Pixel 3 XL
            // " trims to "Pixel 3 XL" and comes back as "Pixel3XL".
            return (new Regex("\\s*")).replace(trimmed, "");
        }

        return "Unknown device";
    }

    /**
     * checked change
     * lock error：未ROOT
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, final boolean isChecked) {
        // Root is checked on every toggle. Without root, a dialog explains the need, and the
        // switch is put back to its previous position with the listener detached.
        if (!RootChecker.isRooted()){
            new AlertDialog.Builder(this)
                    .setMessage("程序未获取到ROOT权限, 若需继续执行, 请授予程序ROOT权限")
                    .setPositiveButton("OK", NoOpDialogListener.instance)
                    .setNegativeButton("未ROOT？搜索ROOT方法", (new DialogInterface.OnClickListener() {
                                @Override
                                public final void onClick(DialogInterface dialog, int which) {
                                    try {
                                        Intent intent = new Intent();
                                        intent.setAction(Intent.ACTION_VIEW);
                                        // Opens an ACTION_VIEW handler on a web search for the
                                        // device model plus the word root; if no activity can be
                                        // started, the exception is only printed.
                                        intent.setData(Uri.parse("https://m.baidu.com/s?word=" + getDeviceModel() + " root"));
                                        startActivity(intent);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                }
                            }))
                    .show();

            // 恢复状态
            ((Switch)getCachedView(R.id.switch_lock)).setOnCheckedChangeListener(null);
            ((Switch)getCachedView(R.id.switch_lock)).setChecked(!isChecked);
            ((Switch)getCachedView(R.id.switch_lock)).setOnCheckedChangeListener((CompoundButton.OnCheckedChangeListener)MainActivity.this);

            // Returning here keeps the partition code from running when root is missing.
            return;
        }

        // Checking starts the operation at once; unchecking first asks for confirmation.
        // VISIBLE shows the spinner, GONE in the callbacks hides it.
        if (isChecked) {
            ((Switch)getCachedView(R.id.switch_lock)).setEnabled(false);
            // The switch stays disabled and the loading view visible until a lock callback undoes
            // both.
            getCachedView(R.id.mlv_load).setVisibility(View.VISIBLE);
            lockSystemPartition();
        } else {
            // Unchecking changes nothing yet: the switch is flipped back on right below, and only
            // the positive button disables it, shows loading and starts the unlock, so cancelling
            // leaves the switch on.
            android.support.v7.app.AlertDialog.Builder dialog = new android.support.v7.app.AlertDialog.Builder(this);
            dialog.setMessage("上锁/system分区（启用校验）前，请确保系统文件完整，否则可能导致开机校验不通过以至于无法开机；确定要继续吗？")
                    .setNegativeButton("取消", null)
                    .setPositiveButton("确定", (new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            ((Switch)MainActivity.this.getCachedView(R.id.switch_lock)).setEnabled(false);
                            MainActivity.this.getCachedView(R.id.mlv_load).setVisibility(View.VISIBLE);
                            unlockSystemPartition();
                        }
                    }))
                    .show();

            // 恢复状态
            ((Switch)getCachedView(R.id.switch_lock)).setOnCheckedChangeListener(null);
            ((Switch)getCachedView(R.id.switch_lock)).setChecked(!isChecked);
            ((Switch)getCachedView(R.id.switch_lock)).setOnCheckedChangeListener((CompoundButton.OnCheckedChangeListener)MainActivity.this);
        }
    }

    @Override
    public void onClick(View v) {
        // Null views are ignored, and only the menu button reacts, by opening the popup.
        if (v != null) {
            switch (v.getId()) {
                case R.id.btn_menu:
                    showMoreMenu(v);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Listeners are attached after setContentView so the cached lookups find the views, and the
     * lock state is then read away from the UI thread.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        ((TextView)getCachedView(R.id.tv_model)).setText(getDeviceModel());
        ((ImageView)getCachedView(R.id.btn_menu)).setOnClickListener((View.OnClickListener)MainActivity.this);
        ((Switch)getCachedView(R.id.switch_lock)).setOnCheckedChangeListener((CompoundButton.OnCheckedChangeListener)MainActivity.this);

        (new Thread((Runnable)(new Runnable() {
            @Override
            public final void run() {
                // applyLockState posts its view changes to the UI thread, since this runs on a
                // worker thread.
                applyLockState(PartitionLocker.isLocked());
            }
        }))).start();

    }
}
