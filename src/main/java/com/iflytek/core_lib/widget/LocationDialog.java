/*
 * Shows a full-width sheet at the bottom of the screen that offers three map apps for opening one
 * stored location. showWithDialog stores the latitude, longitude and address name, then shows the
 * dialog. Each option's click listener reads those fields when it is tapped, passes them to the
 * matching MapUtil launcher and then dismisses the dialog. The fields should therefore be set
 * through showWithDialog before any option can be tapped; until then the launchers receive null.
 */
package com.iflytek.core_lib.widget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.iflytek.core_lib.R;
import com.iflytek.core_lib.util.MapUtil;

public class LocationDialog extends Dialog {

    private Context mContext;
    private String lon;
    private String lat;
    private String addressName;


    public LocationDialog(Context context) {
        super(context);
        initView(context);
    }

    private void initView(Context context) {
        this.mContext = context;
        // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS exists only from API 21, so this guard keeps older
        // devices from using it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        }
        // The layout is inflated with a null parent, so its root layout params are dropped and the
        // window attributes set below decide the sheet's size.
        View filterView = LayoutInflater.from(context).inflate(R.layout.dialog_locaiton, null);
        initClick(filterView);
        setContentView(filterView);
        Window dialogWindow = getWindow();
        // Clearing the decor padding and background removes the default dialog frame, so the
        // content reaches both screen edges.
        dialogWindow.getDecorView().setPadding(0, 0, 0, 0);
        dialogWindow.getDecorView().setBackgroundColor(Color.TRANSPARENT);
        dialogWindow.setWindowAnimations(R.style.PopupwindowAnimationStyle);
        dialogWindow.setGravity(Gravity.BOTTOM);
        // These attributes are applied after setContentView; with bottom gravity, MATCH_PARENT
        // width and WRAP_CONTENT height the dialog spans the bottom edge and is as tall as its
        // content.
        WindowManager.LayoutParams layoutParams = dialogWindow.getAttributes();
        layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        dialogWindow.setAttributes(layoutParams);
    }

    private void initClick(View filterView) {
        RelativeLayout rlBd = filterView.findViewById(R.id.rl_bd);
        RelativeLayout rlGd = filterView.findViewById(R.id.rl_gd);
        RelativeLayout rlTx = filterView.findViewById(R.id.rl_tx);
        ImageView ivClose = filterView.findViewById(R.id.iv_close);

        rlBd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // lat, lon and addressName are read when the item is tapped, so the values from
                // the latest showWithDialog call are the ones used.
                MapUtil.openBaidu(mContext, lat, lon, addressName);
                dismissFilterDialog();
            }
        });
        rlGd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MapUtil.openGaoDe(mContext, lat, lon, addressName);
                dismissFilterDialog();
            }
        });
        rlTx.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MapUtil.openTencent(mContext, lat, lon, addressName);
                dismissFilterDialog();
            }
        });

        ivClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              dismissFilterDialog();
            }
        });


    }


    /**
     * 关闭弹窗
     */
    public void dismissFilterDialog() {
        // With this guard, repeated calls do nothing once the dialog is hidden, for example a
        // close tap that arrives after an option has already dismissed it.
        if (isShowing()) {
            dismiss();
        }
    }


    public void showWithDialog(String lat, String lon, String addressName) {
        this.lat = lat;
        this.lon = lon;
        this.addressName = addressName;

        // A call while the dialog is visible only replaces the stored location; show is not called
        // again.
        if (!isShowing()) {
            show();
        }
    }
}
