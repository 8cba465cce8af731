/*
 * Shows one installed theme: its name, a pager of its thumbnail images, and buttons to apply or
 * uninstall it. The theme arrives as the "theme.info" argument. onViewCreated builds a pager
 * adapter over its thumbnail names and sets it on a later message, while a global layout listener
 * runs ZoomOutPageTransformer over every page after each layout. Applying compares the theme's
 * minimum locker version with the running app's. It then either prompts for an update or stores
 * the theme through ThemeManager and asks the activity to switch. Deleting opens the system
 * uninstall screen; its result only sets a flag, and onResume then re-queries installed themes and
 * leaves the screen if the theme is gone.
 */
package com.peldatia.locker.theme;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.peldatia.locker.LockScreenActivity;
import com.peldatia.locker.LockScreenSettingFragment;
import com.peldatia.locker.LockerApplication;
import com.peldatia.locker.R;
import com.peldatia.locker.imageloader.DrawableImageLoader;
import com.peldatia.locker.setting.AlertFragmentDialog;
import com.google.inject.Inject;

import java.util.List;

import roboguice.inject.InjectView;
import roboguice.util.Ln;

public class MyThemeDetailFragment extends LockScreenSettingFragment {
    /**
     * Request code matched in onActivityResult to recognise the return from the uninstall screen.
     */
    private static final int REQUEST_UNINSTALL = 39321;

    private Handler mHandler;

    @InjectView(R.id.my_theme_name)
    private TextView themeName;

    @InjectView(R.id.my_theme_apply_button)
    private Button applyButton;
    @InjectView(R.id.my_theme_delete_button)
    private Button deleteButton;

    private String appliedThemePackageName;

    @InjectView(R.id.pager_container)
    private MyThemePagerContainer myThemePagerContainer;

    private ViewPager viewPager;
    private MyThemeDetailPagerAdapter pagerAdapter;

    // 선택된 테마 정보
    private ThemeInfo selectedThemeInfo;

    @Inject
    private ThemeManager themeManager;
    @Inject
    private FragmentManager fragmentManager;

    // 테마가 삭제되었는지 알기 위함.
    private boolean uninstalled = false;

    private ViewPager.PageTransformer pageTransformer;
    /**
     * Runs after each layout pass of the pager and feeds every child to the transformer with its
     * position relative to the current scroll, so the scale and fade are reapplied whenever the
     * layout changes.
     */
    private ViewTreeObserver.OnGlobalLayoutListener listenerForTransform = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            if (pageTransformer != null) {
                int childCount = viewPager.getChildCount();
                int dx = viewPager.getScrollX();
                for (int i = 0; i < childCount; i++) {
                    View child = viewPager.getChildAt(i);
                    // Position is the child's left edge minus the scroll, in page widths; with a
                    // 1000 px wide pager at scroll 0, a child at left 1000 gets 1.0 and one at
                    // left 0 gets 0.0.
                    float transformPos = (float) (child.getLeft() - dx)
                            / viewPager.getWidth();
                    pageTransformer.transformPage(child, transformPos);
                }
                // Then tells the container that scrolling is settling and reports a scroll at page
                // 0 with no offset.
                myThemePagerContainer.onPageScrollStateChanged(ViewPager.SCROLL_STATE_SETTLING);
                myThemePagerContainer.onPageScrolled(0, 0, 0);
            }
        }
    };

    /**
     * Guard flag checked by the apply button's listener; it stays false when the update prompt is
     * shown instead of applying.
     */
    private boolean applied = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return TypefaceLayoutInflaterFactory.from(getActivity(), inflater).inflate(R.layout.my_theme_detail, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mHandler = new Handler();

        // Package of the theme currently in use, compared below to hide the delete button for that
        // theme.
        appliedThemePackageName = themeManager.getCurrentThemeInfo().getThemePackage();

        // 선택된 테마 정보 가져오기
        selectedThemeInfo = (ThemeInfo) getArguments().get("theme.info");


        pagerAdapter = new MyThemeDetailPagerAdapter(getActivity(), selectedThemeInfo);
        viewPager = myThemePagerContainer.getViewPager();
        // Two pages are kept on each side and child clipping is off, so neighbouring scaled-down
        // pages stay attached and can draw outside the pager's bounds.
        viewPager.setOffscreenPageLimit(2);

        pageTransformer = new ZoomOutPageTransformer();

        viewPager.setClipChildren(false);
        viewPager.setPageTransformer(false, pageTransformer);
        viewPager.getViewTreeObserver().addOnGlobalLayoutListener(listenerForTransform);

        // Setting the adapter is deferred to a later message on the main thread; the checks skip
        // it if onDestroy has nulled the pager or the fragment is detached.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if(viewPager != null && getActivity() != null) {
                    viewPager.setAdapter(pagerAdapter);
                }
            }
        });


        // 선택된 테마이름 표시
        themeName.setText(selectedThemeInfo.getThemeName());

        // 적용하기 버튼 이벤트
        applied = false;
        applyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Allows a single apply per view creation; the update prompt does not count.
                if (applied) {
                    return;
                }

                if (getActivity() != null) {
                    LockerApplication lockerApplication = (LockerApplication) getActivity().getApplication();
                    if (lockerApplication != null) {
                        // If the theme needs a newer app version than the running one, an update
                        // prompt is shown and the listener returns without applying, so applied
                        // stays false and the button can be tapped again.
                        if (selectedThemeInfo.minLockerVer > lockerApplication.getLockerVer()) {
                            // 업데이트 필요함.
                            final AlertFragmentDialog.Builder dialogBuilder = new AlertFragmentDialog.Builder(getFragmentManager());
                            dialogBuilder.setMessage(R.string.need_update);
                            dialogBuilder.setCancelable(false);
                            dialogBuilder.setPositiveButton(R.string.button_confirm, new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // 마켓으로 이동.
                                    Intent marketLaunch = new Intent(Intent.ACTION_VIEW);
                                    marketLaunch.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                                    // Opens the store page for this app's own package, not for the
                                    // theme.
                                    Uri uri = Uri.parse("market://details?id="+getActivity().getPackageName());
                                    Ln.d("move to market. %s", uri.toString());
                                    marketLaunch.setData(uri);
                                    startActivity(marketLaunch);
                                    dialogBuilder.dismiss();
                                }
                            });
                            dialogBuilder.setNegativeButton(R.string.button_cancel, new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    dialogBuilder.dismiss();
                                }
                            });
                            dialogBuilder.show();
                            return;
                        }
                    }
                }



                applied = true;
                // Stores the selected theme as current; the hosting activity, which must be a
                // LockScreenActivity for the cast, then switches to it at once.
                themeManager.setCurrentThemeInfo(selectedThemeInfo);
                if (getActivity() != null) {
                    ((LockScreenActivity) getActivity()).changeThemeImmediately();
                }
            }
        });

        // 삭제하기 버튼 이벤트
        deleteButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if(getActivity() != null) {
                    // 테마 삭제를 위해서 uninstall Activity 로 이동
                    Intent intent = new Intent(Intent.ACTION_DELETE, Uri.fromParts("package", selectedThemeInfo.getThemePackage(), null));
                    // Hands the theme package to the system uninstall screen; its outcome comes
                    // back to onActivityResult under REQUEST_UNINSTALL.
                    startActivityForResult(intent, REQUEST_UNINSTALL);
                }
            }

        });

        // 현재 적용된 테마 또는 locker 앱이 preference theme 혹은 미리보기 테마인 경우 삭제 버튼 감춤.
        if (selectedThemeInfo.getThemePackage().equals(appliedThemePackageName)
                || selectedThemeInfo.getThemePackage().equals(getActivity().getPackageName())) {
            deleteButton.setVisibility(View.GONE);
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        //uninstall 한 테마가 존재하면 뒤로가기.
        if (uninstalled) {
            uninstalled = false;
            // Queries the installed themes, passing the selected package. An empty result means
            // the theme is treated as removed: a broadcast announces it and this screen is popped.
            // A non-empty result, as after a cancelled uninstall, leaves the screen as it is.
            List<ThemeInfo> themeList = themeManager.getInstalledThemeList(false, false, selectedThemeInfo.getThemePackage());

            if (themeList.size() == 0) {
                Intent actionThemeChanged = new Intent("com.peldatia.locker.UNINSTALL_THEME");
                getActivity().sendBroadcast(actionThemeChanged);
                fragmentManager.popBackStack();
            }
        }
    }

    @Override
    public void onDestroyView() {
        // Removes the layout listener added in onViewCreated, since that listener works on this
        // view's pager and container.
        viewPager.getViewTreeObserver().removeGlobalOnLayoutListener(listenerForTransform);
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Nulling the pager makes the deferred adapter post skip its work if it runs after
        // destruction.
        viewPager = null;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_UNINSTALL) {
            // Set for any result code, including a cancelled uninstall; onResume decides from the
            // installed list whether the theme is really gone.
            uninstalled = true;
        }
    }


    /**
     * Shrinks and fades pages by their distance from the centre, clamped at MIN_SCALE and
     * MIN_ALPHA; pages more than one width away on either side are left as they are.
     */
    public static class ZoomOutPageTransformer implements ViewPager.PageTransformer {
        private float MIN_SCALE = 0.8f;
        private float MIN_ALPHA = 0.3f;

        @Override
        public void transformPage(View view, float position) {
            int pageWidth = view.getWidth();
            int pageHeight = view.getHeight();

            if (position < -1) { // [-Infinity,-1)
                // This page is way off-screen to the left.
            } else if (position <= 1) { // [-1,1]
                // Modify the default slide transition to shrink the page as well
                float scaleFactor = Math.max(MIN_SCALE, 1 - Math.abs(position));
                float alphaFactor = Math.max(MIN_ALPHA, 1 - Math.abs(position));
                // For position 0.5 on a 1000x500 page: scale is max(0.8, 0.5) = 0.8 and alpha is
                // max(0.3, 0.5) = 0.5. The vertical margin is 500*0.2/2 = 50 and the horizontal
                // margin is 1000*0.2/2 = 100, so translationX is -100 + 25 = -75, pulling the page
                // toward the centre.
                float vertMargin = pageHeight * (1 - scaleFactor) / 2;
                float horzMargin = pageWidth * (1 - scaleFactor) / 2;
                // Translation and scale are set only on Honeycomb and later, where these View
                // properties exist; older versions get the thumbnail fade alone.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    if (position < 0) {
                        view.setTranslationX(horzMargin - vertMargin / 2);
                    } else {
                        view.setTranslationX(-horzMargin + vertMargin / 2);
                    }


                    view.setScaleX(scaleFactor);
                    view.setScaleY(scaleFactor);
                }
                ImageView thumbnail = (ImageView) view.findViewById(R.id.theme_thumbnail);
                if (thumbnail != null) {
                    // This int overload takes 0 to 255, so an alpha factor of 0.5 gives
                    // (int)(127.5) = 127.
                    thumbnail.setAlpha((int) (alphaFactor * 255));
                }

            } else { // (1,+Infinity]
                // This page is way off-screen to the right.
            }
        }
    }

    /**
     * Provides one page per thumbnail resource name of the theme; each page's image is loaded by
     * name from the theme's package.
     */
    static class MyThemeDetailPagerAdapter extends PagerAdapter {
        private ThemeInfo mThemeInfo;

        private LayoutInflater mLayoutInflater;

        private List<String> mThumbnailList;

        public MyThemeDetailPagerAdapter(Context context, ThemeInfo themeInfo) {
            mThemeInfo = themeInfo;
            mThumbnailList = themeInfo.getThumbnailResourceNames();

            mLayoutInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return mThumbnailList.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object obj) {
            // Pages are keyed by the inflated view itself, which instantiateItem returns.
            return view == obj;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            final ViewGroup itemView = (ViewGroup) mLayoutInflater.inflate(R.layout.my_theme_detail_item, null);
            ImageView themeThumbnail = (ImageView) itemView.findViewById(R.id.theme_thumbnail);

            String drawableResName = mThumbnailList.get(position);

            // The loader receives the theme package and resource name, and its callback puts the
            // loaded drawable into the given image view.
            DrawableImageLoader.getInstance().loadDrawable(themeThumbnail, mThemeInfo.getThemePackage(), drawableResName, new DrawableImageLoader.DrawableLoadingListener() {
                @Override
                public void drawableLoadingFinish(ImageView imageView, Drawable drawable) {
                    imageView.setImageDrawable(drawable);
                }
            });

            container.addView(itemView);

            return itemView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            View view = (View) object;
            // Counterpart of addView in instantiateItem: the page's view is taken out of the
            // pager.
            container.removeView(view);
        }
    }

}
