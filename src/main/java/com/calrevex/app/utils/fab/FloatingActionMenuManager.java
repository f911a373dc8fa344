/*
 * Each method builds an array of FloatingActionButtonDescriptors, each holding a caption, an icon
 * of size 16 and a click listener. It hands the array to the home activity's
 * FloatingActionMenuWrapper, or hands null to clear all buttons. The wrapper turns a one-element
 * array into the main button itself and a longer one into an expandable menu. The listeners read
 * the current selection from UsersTabFragment or GroupsTabFragment when clicked, not when the menu
 * is built. They then start a worker thread or show a dialog, and finish the ActionMode passed in,
 * which ends the selection mode.
 */
package com.calrevex.app.utils.fab;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.view.ActionMode;
import android.view.View;

import com.normetix.api.ISipService;
import com.calrevex.app.broadcasting.BroadcastingManager;
import com.calrevex.app.runnables.CallGroupThread;
import com.calrevex.app.runnables.InstantCallMultipleThread;
import com.calrevex.app.ui.CalrevexHome;
import com.calrevex.app.ui.calls.DialOutDialogFragment;
import com.calrevex.app.ui.calls.GroupsTabFragment;
import com.calrevex.app.ui.calls.UsersTabFragment;
import com.calrevex.app.ui.messages.GroupMessagingFragment;
import com.calrevex.app.utils.Log;
import com.calrevex.app.utils.fab.FloatingActionMenuWrapper.FloatingActionButtonDescriptor;
import com.calrevex.app.utils.icons.IconsManager;
import com.calrevex.app.utils.model_managers.GroupManager;
import com.calrevex.app.utils.models.Contact;

import java.util.ArrayList;

/**
 * Static helpers that swap the buttons of the home screen's floating action menu for each tab
 * state. Every method dereferences CalrevexHome.getInstance(), so the home activity must exist
 * when they run.
 */
public abstract class FloatingActionMenuManager
{
    /**
     * With isActivated false the menu is cleared and hidden. With true a single Call descriptor is
     * passed, so the main button itself gets the phone icon and this listener instead of opening a
     * menu.
     */
    public static void displayUserTabDefaultFAM(boolean isActivated)
    {
        if (isActivated)
        {
            FloatingActionButtonDescriptor[] fabDescriptors = new FloatingActionButtonDescriptor[]
                    {
                            new FloatingActionButtonDescriptor
                                    (
                                            CalrevexHome.getInstance(),
                                            "Call",
                                            IconsManager.getPhoneIcon(CalrevexHome.getInstance(), 16, IconsManager.IconColor.SECONDARY),
                                            new View.OnClickListener()
                                            {
                                                @Override
                                                public void onClick(View v)
                                                {
                                                    // Click listeners already run on the UI thread, so
                                                    // runOnUiThread executes this at once, and the
                                                    // dial-out dialog is shown before the log line and
                                                    // close().
                                                    CalrevexHome.getInstance().runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            DialOutDialogFragment fragmentNumpad = new DialOutDialogFragment();
                                                            fragmentNumpad.show(CalrevexHome.getInstance().getSupportFragmentManager(), DialOutDialogFragment.class.getName());
                                                        }
                                                    });

                                                    Log.d(this.getClass().getName(), "call option clicked");

                                                    // close() also calls stopSAM on the home activity
                                                    // before closing the menu if it is open.
                                                    CalrevexHome.getInstance().getFloatingActionMenuWrapper().close();
                                                }
                                            }
                                     ),

                    };
            CalrevexHome.getInstance().getFloatingActionMenuWrapper().populateFloatingActionButton(fabDescriptors);
        }
        else
        {
            CalrevexHome.getInstance().getFloatingActionMenuWrapper().populateFloatingActionButton(null);
        }
    }

    /**
     * Used while several contacts are checked on the users tab. With two descriptors the wrapper
     * builds an expandable menu with the add icon.
     */
    public static void displayUserTabMultichoiceSelectionFAM(final ActionMode mode, final ISipService service)
    {
        FloatingActionButtonDescriptor[] fabDescriptors = new FloatingActionButtonDescriptor[]
                {
                        new FloatingActionButtonDescriptor
                                (
                                        CalrevexHome.getInstance(),
                                        "Call",
                                        IconsManager.getPhoneIcon(CalrevexHome.getInstance(), 16, IconsManager.IconColor.SECONDARY),
                                        new View.OnClickListener()
                                        {
                                            @Override
                                            public void onClick(View v)
                                            {
                                                // The checked contacts are read at click time and
                                                // the calls are placed on a separate thread, away
                                                // from the UI thread.
                                                new InstantCallMultipleThread(service, UsersTabFragment.getInstance().getCheckedContacts()).start();

                                                Log.d(this.getClass().getName(), "call option clicked");

                                                mode.finish();
                                            }
                                        }

                                ),

                        new FloatingActionButtonDescriptor
                                (
                                        CalrevexHome.getInstance(),
                                        "Message",
                                        IconsManager.getMessageIcon(CalrevexHome.getInstance(), 16, IconsManager.IconColor.SECONDARY),
                                        new View.OnClickListener()
                                        {
                                            @Override
                                            public void onClick(View v)
                                            {
                                                // Collects each checked contact's number and passes
                                                // them to GroupMessagingFragment under the "uris"
                                                // key; with no checked contacts the list is empty.
                                                ArrayList<String> uris = new ArrayList<String>();
                                                ArrayList<Contact> contacts = UsersTabFragment.getInstance().getCheckedContacts();

                                                for (Contact contact : contacts)
                                                {
                                                    uris.add(contact.getNumber());
                                                }

                                                DialogFragment newFragment = new GroupMessagingFragment();
                                                Bundle bundle = new Bundle();
                                                bundle.putStringArrayList("uris", uris);
                                                newFragment.setArguments(bundle);
                                                // Shown through the users tab's child fragment
                                                // manager, so the dialog belongs to that fragment.
                                                newFragment.show(UsersTabFragment.getInstance().getChildFragmentManager(), "group_messaging");

                                                Log.d(this.getClass().getName(), "message option clicked");

                                                // Finishing the mode after show() ends the
                                                // multi-selection while the dialog stays up.
                                                mode.finish();
                                            }
                                        }

                                )
                };
        CalrevexHome.getInstance().getFloatingActionMenuWrapper().populateFloatingActionButton(fabDescriptors);
    }

    /**
     * No buttons are offered while no group is selected, and the wrapper hides the menu for a null
     * array.
     */
    public static void displayGroupsTabDefaultFAM()
    {
        CalrevexHome.getInstance().getFloatingActionMenuWrapper().populateFloatingActionButton(null);
    }

    /**
     * Four buttons for one checked group. Each listener calls getCheckedGroup when clicked, so it
     * acts on whichever group is checked at that moment.
     */
    public static void displayGroupsTabSingleChoiceFAM(final ActionMode mode,final ISipService service)
    {
        FloatingActionButtonDescriptor[] fabDescriptors = new FloatingActionButtonDescriptor[]
                {
                        new FloatingActionButtonDescriptor
                                (
                                        CalrevexHome.getInstance(),
                                        "Call",
                                        IconsManager.getPhoneIcon(CalrevexHome.getInstance(), 16, IconsManager.IconColor.SECONDARY),
                                        new View.OnClickListener()
                                        {
                                            @Override
                                            public void onClick(View v)
                                            {
                                                // Only the group id is read on the UI thread;
                                                // CallGroupThread gets it together with the service.
                                                new CallGroupThread(service, GroupsTabFragment.getInstance().getCheckedGroup().getId()).start();

                                                Log.d(this.getClass().getName(), "call option clicked");

                                                mode.finish();
                                            }
                                        }

                                ),

                        new FloatingActionButtonDescriptor
                                (
                                        CalrevexHome.getInstance(),
                                        "Message",
                                        IconsManager.getMessageIcon(CalrevexHome.getInstance(), 16, IconsManager.IconColor.SECONDARY),
                                        new View.OnClickListener()
                                        {
                                            @Override
                                            public void onClick(View v)
                                            {
                                                // The activity and group id are captured on the UI
                                                // thread before the worker starts, so the worker
                                                // only runs the contact lookup.
                                                final Activity activity = CalrevexHome.getInstance();
                                                final int id = GroupsTabFragment.getInstance().getCheckedGroup().getId();

                                                new Thread(new Runnable()
                                                {
                                                    @Override
                                                    public void run()
                                                    {
                                                        // Runs off the UI thread; the resulting list becomes
                                                        // the dialog's "uris" argument.
                                                        final ArrayList<String> uris = GroupManager.getContactsListForGroupId(id);

                                                        activity.runOnUiThread(new Runnable()
                                                        {
                                                            @Override
                                                            public void run()
                                                            {
                                                                DialogFragment newFragment = new GroupMessagingFragment();
                                                                Bundle bundle = new Bundle();
                                                                bundle.putStringArrayList("uris", uris);
                                                                newFragment.setArguments(bundle);
                                                                // GroupsTabFragment.getInstance() is read again when
                                                                // this runnable runs, after the lookup has finished.
                                                                newFragment.show(GroupsTabFragment.getInstance().getChildFragmentManager(), "group_messaging");
                                                            }
                                                        });
                                                    }
                                                }).start();

                                                Log.d(this.getClass().getName(), "message option clicked");

                                                // This runs right after the worker starts, so the
                                                // mode usually ends before the messaging dialog
                                                // appears.
                                                mode.finish();
                                            }
                                        }

                                ),

                        new FloatingActionButtonDescriptor
                                (
                                        CalrevexHome.getInstance(),
                                        "PTT session",
                                        IconsManager.getMicIcon(CalrevexHome.getInstance(), 16, IconsManager.IconColor.SECONDARY),
                                        new View.OnClickListener()
                                        {
                                            @Override
                                            public void onClick(View v)
                                            {
                                                // Passes the whole checked Group, not only its id,
                                                // to BroadcastingManager.
                                                BroadcastingManager.startPTT(GroupsTabFragment.getInstance().getCheckedGroup());

                                                Log.d(this.getClass().getName(), "ptt option clicked");

                                                mode.finish();
                                            }
                                        }

                                ),

                        new FloatingActionButtonDescriptor
                                (
                                        CalrevexHome.getInstance(),
                                        "PTV session",
                                        IconsManager.getCamIcon(CalrevexHome.getInstance(), 16, IconsManager.IconColor.SECONDARY),
                                        new View.OnClickListener()
                                        {
                                            @Override
                                            public void onClick(View v)
                                            {
                                                // Like the PTT button, hands the checked Group to
                                                // BroadcastingManager and then finishes the mode.
                                                BroadcastingManager.showPTVChooser(GroupsTabFragment.getInstance().getCheckedGroup());
                                                Log.d(this.getClass().getName(), "ptv option clicked");

                                                mode.finish();
                                            }
                                        }

                                )
                };
        CalrevexHome.getInstance().getFloatingActionMenuWrapper().populateFloatingActionButton(fabDescriptors);
    }
}
