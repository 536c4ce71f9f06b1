package com.solvalia.solvalia;

/**
 * The add-a-spot page: the "url" extra opened in the web view, titled MPAddSpotActivity_title.
 */
public class MPAddSpotActivity extends MPWebviewActivity {
}
