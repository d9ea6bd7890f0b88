package com.Lorbetra.LorbetraChat.Screens.TabScreens;

import com.actionbarsherlock.app.SherlockFragmentActivity;

/** The main menu that a successful registration opens. */
public class MainMenuTabsPager extends SherlockFragmentActivity
{
}
