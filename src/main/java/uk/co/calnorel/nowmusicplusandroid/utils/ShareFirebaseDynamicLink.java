/*
 * Builds a song's share target and wraps it in a Firebase short dynamic link with a social
 * preview. Once the link arrives, it opens the system share chooser with the link as plain text.
 * Link creation is asynchronous, and if it fails the user is shown nothing.
 */
package uk.co.calnorel.nowmusicplusandroid.utils;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.dynamiclinks.DynamicLink;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.dynamiclinks.ShortDynamicLink;

import app.analytics.transport.ImageUrls;

import uk.co.calnorel.nowmusicplusandroid.objects.ParentCategory;
import uk.co.calnorel.nowmusicplusandroid.objects.Song;

public class ShareFirebaseDynamicLink {

    public void shareSong(Activity activity, int requestCode, Song song){
        String shareUrl = "https://www.tunebox.example/";
        Uri shareUri = Uri.parse(shareUrl);
        // Only songs reached from the home or search category get a deep path; every other song
        // shares the site root.
        if (song.getEventsAnalyticsSongValues().getCategory()
                == ParentCategory.FROM_HOME
                || song.getEventsAnalyticsSongValues().getCategory()
                == ParentCategory.FROM_SEARCH ){
            // Songs from charts link under /charts/, all others under /playlists/, using the parent id and
            // the song id.
            if (song.getEventsAnalyticsSongValues().getSubcategory()
                    == ParentSubcategory.FROM_CHART){
                // For example, a chart song with parent id 42 and song id 7 yields the path
                // /charts/42/7.
                shareUrl = "https://www.tunebox.example/charts/" +
                        song.getEventsAnalyticsSongValues().getId() + "/" + song.getId();
            }else{
                shareUrl = "https://www.tunebox.example/playlists/" +
                        song.getEventsAnalyticsSongValues().getId() + "/" + song.getId();
            }
        }
        shareUri = Uri.parse(shareUrl);

        DynamicLink.Builder shareDynamicLink = FirebaseDynamicLinks.getInstance()
                .createDynamicLink();
        shareDynamicLink.setLink(shareUri);
        // Short links are issued under this prefix, while the long link set above is where they
        // resolve.
        shareDynamicLink.setDomainUriPrefix("https://links.tunebox.example/");

        // The no-argument builder targets the calling app's own package.
        shareDynamicLink.setAndroidParameters(new DynamicLink.AndroidParameters.Builder().build());
        shareDynamicLink.setIosParameters(new DynamicLink.IosParameters.Builder("com.example.tunebox").build());

        DynamicLink.SocialMetaTagParameters.Builder shareTagBuilder = new DynamicLink.SocialMetaTagParameters.Builder();
        shareTagBuilder.setTitle("Listen to "+ song.getTitle() +" from "+ song.getArtistName() +" on Tunebox app");
        shareTagBuilder.setDescription("Your favourite music on Tunebox");
        // The preview image URL comes from ImageUrls for the song's image id, as a jpg.
        shareTagBuilder.setImageUrl(Uri.parse(ImageUrls.getImageUrl300(song.getImageId(), "jpg")));
        shareDynamicLink.setSocialMetaTagParameters(shareTagBuilder.build());

        // Registered with the activity, so the listener is removed when the activity stops, and a
        // link that finishes after that opens no chooser.
        shareDynamicLink.buildShortDynamicLink().addOnCompleteListener(activity, new OnCompleteListener<ShortDynamicLink>() {
            @Override
            public void onComplete(Task<ShortDynamicLink> task) {
                if (task.isSuccessful()) {
                    // Short link created
                    Uri shortLink = task.getResult().getShortLink();
                    task.getResult().getPreviewLink();

                    Intent sendIntent = new Intent();
                    sendIntent.setAction(Intent.ACTION_SEND);
                    sendIntent.putExtra(Intent.EXTRA_TEXT, shortLink.toString());
                    sendIntent.setType("text/plain");
                    // A null title lets the system use its default chooser heading.
                    Intent shareIntent = Intent.createChooser(sendIntent, null);
                    activity.startActivity(shareIntent);
                }
            }
        });
    }
}
