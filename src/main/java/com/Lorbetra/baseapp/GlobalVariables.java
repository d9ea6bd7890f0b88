package com.Lorbetra.baseapp;

public class GlobalVariables
{
    /** Region IDs in the order of the regions array; 0 stands for "Select a region". */
    public static int[] regionID = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9};
}
