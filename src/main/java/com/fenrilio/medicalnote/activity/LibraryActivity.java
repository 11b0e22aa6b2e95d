/*
 * Hosts four library tabs in one container and switches between them with a RadioGroup. Each tab
 * fragment is created on its first selection and added under a tag of its index ("0" to "3").
 * Later switches only hide the existing tabs and show the chosen one, so each tab keeps its state.
 * The starting tab comes from the "index" intent extra, and the current index is saved and
 * restored under "position".
 */
package com.fenrilio.medicalnote.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.RadioGroup;

import com.renvivex.application.activity.CBSActivity;
import com.fenrilio.medicalnote.R;

public class LibraryActivity extends CBSActivity {

    private RadioGroup rgView;
    private FragmentManager fragmentManager;
    private FragmentTransaction transaction;

    /**
     * Index, 0 to 3, of the tab on screen. setFragment writes it for valid indices, and it is
     * saved across recreation.
     */
    private int fragmentIndex=0;

    private LibraryNewestFragment libraryNewestFragment;
    private LibraryRankFragment libraryRankFragment;
    private LibraryCategoryFragment libraryCategoryFragment;
    private LibraryMeFragment libraryMeFragment;

    @Override
    protected boolean enableGesture() {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_library);

        fragmentManager = getSupportFragmentManager();
        // Tabs that the saved state brought back are taken up again, not added a second time.
        libraryNewestFragment = (LibraryNewestFragment) fragmentManager.findFragmentByTag("0");
        libraryRankFragment = (LibraryRankFragment) fragmentManager.findFragmentByTag("1");
        libraryCategoryFragment = (LibraryCategoryFragment) fragmentManager.findFragmentByTag("2");
        libraryMeFragment = (LibraryMeFragment) fragmentManager.findFragmentByTag("3");

        rgView = (RadioGroup) findViewById(R.id.library_rg);

        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        findViewById(R.id.search).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent=new Intent(LibraryActivity.this,LibrarySearchActivity.class);
                startActivity(intent);
            }
        });

        // A missing extra defaults to tab 0. A value outside 0 to 3 matches no case in
        // setFragment, so no tab is shown.
        fragmentIndex = getIntent().getIntExtra("index", 0);
        setFragment(fragmentIndex);

        rgView.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId) {
                    case R.id.library_rb_new:
                        setFragment(0);
                        break;

                    case R.id.library_rb_rank:
                        setFragment(1);
                        break;

                    case R.id.library_rb_category:
                        setFragment(2);
                        break;

                    case R.id.library_rb_me:
                        setFragment(3);
                        break;

                    default:
                        break;
                }
            }
        });
    }

    /**
     * Builds one transaction per call: hide every tab fragment that exists, then add the chosen
     * one if it is new or show it if not, and commit. commitAllowingStateLoss lets the switch go
     * through even after state has been saved, where commit would throw.
     */
    private void setFragment(int index) {
        if (transaction == null) {
            transaction = fragmentManager.beginTransaction();
        }
        switch (index) {
            case 0:
                fragmentIndex = index;
                hideFragment(transaction);
                if (libraryNewestFragment == null) {
                    libraryNewestFragment = new LibraryNewestFragment();
                    transaction.add(R.id.library_content, libraryNewestFragment, "0");
                } else {
                    transaction.show(libraryNewestFragment);
                }
                break;

            case 1:
                fragmentIndex = index;
                hideFragment(transaction);
                if (libraryRankFragment == null) {
                    libraryRankFragment = new LibraryRankFragment();
                    transaction.add(R.id.library_content, libraryRankFragment, "1");
                } else {
                    transaction.show(libraryRankFragment);
                }
                break;

            case 2:
                fragmentIndex = index;
                hideFragment(transaction);
                if (libraryCategoryFragment == null) {
                    libraryCategoryFragment = new LibraryCategoryFragment();
                    transaction.add(R.id.library_content, libraryCategoryFragment, "2");
                } else {
                    transaction.show(libraryCategoryFragment);
                }
                break;

            case 3:
                fragmentIndex = index;
                hideFragment(transaction);
                if (libraryMeFragment == null) {
                    libraryMeFragment = new LibraryMeFragment();
                    transaction.add(R.id.library_content, libraryMeFragment, "3");
                } else {
                    transaction.show(libraryMeFragment);
                }
                break;
        }
        transaction.commitAllowingStateLoss();
        // Cleared after the commit so the next call starts a new transaction, because a committed
        // transaction cannot be reused.
        transaction=null;
    }

    /**
     * Hides only fragments already created and skips null fields, so this works before any tab has
     * been added.
     */
    private void hideFragment(FragmentTransaction transaction) {
        if (libraryNewestFragment != null) {
            transaction.hide(libraryNewestFragment);
        }
        if (libraryRankFragment != null) {
            transaction.hide(libraryRankFragment);
        }
        if (libraryCategoryFragment != null) {
            transaction.hide(libraryCategoryFragment);
        }
        if (libraryMeFragment != null) {
            transaction.hide(libraryMeFragment);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Shows the tab that was on screen before recreation, reusing the fragments that onCreate
        // found by tag.
        fragmentIndex = savedInstanceState.getInt("position");
        setFragment(fragmentIndex);
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back in onRestoreInstanceState.
        outState.putInt("position", fragmentIndex);
    }
}
