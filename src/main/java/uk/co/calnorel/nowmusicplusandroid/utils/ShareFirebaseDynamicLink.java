package uk.co.calnorel.nowmusicplusandroid.utils;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.f.a_2;
import com.google.firebase.f.b_2;
import com.google.firebase.f.c_2;
import com.google.firebase.f.d_2;
import com.google.firebase.f.e_2;
import com.google.firebase.f.f_2;

import app.analytics.transport.ImageUrls;

import uk.co.calnorel.nowmusicplusandroid.objects.ParentCategory;
import uk.co.calnorel.nowmusicplusandroid.objects.Song;

public class ShareFirebaseDynamicLink {

    public void shareSong(Activity activity, int requestCode, Song song){
        // The plain home link is kept unless the song came from home or search.
        String shareUrl = "https://www.tunebox.example/";
        Uri shareUri = Uri.parse(shareUrl);
        if (song.getEventsAnalyticsSongValues().a()
                == ParentCategory.FROM_HOME
                || song.getEventsAnalyticsSongValues().a()
                == ParentCategory.FROM_SEARCH ){
            // Songs from charts link under /charts/, all others under /playlists/, using b() and
            // the song id.
            if (song.getEventsAnalyticsSongValues().d()
                    == ParentSubcategory.FROM_CHART){
                shareUrl = "https://www.tunebox.example/charts/" +
                        song.getEventsAnalyticsSongValues().b() + "/" + song.getId();
            }else{
                shareUrl = "https://www.tunebox.example/playlists/" +
                        song.getEventsAnalyticsSongValues().b() + "/" + song.getId();
            }
        }
        shareUri = Uri.parse(shareUrl);

        b_2 shareDynamicLink = e_2.b()
                .a();
        shareDynamicLink.a(shareUri);
        shareDynamicLink.a("https://links.tunebox.example/");

        shareDynamicLink.a(new a_2.a_3().a());
        shareDynamicLink.a(new c_2.a_2("com.example.tunebox").a());

        d_2.a_2 shareTagBuilder = new d_2.a_2();
        shareTagBuilder.b("Listen to "+ song.getTitle() +" from "+ song.getArtistName() +" on Tunebox app");
        shareTagBuilder.a("Your favourite music on Tunebox");
        // The preview image uses the 300-size jpg for the song's image.
        shareTagBuilder.a(Uri.parse(ImageUrls.getImageUrl300(song.getImageId(), "jpg")));
        shareDynamicLink.a(shareTagBuilder.a());

        shareDynamicLink.a().addOnCompleteListener(activity, new OnCompleteListener<f_2>() {
            @Override
            public void onComplete(Task<f_2> task) {
                // On failure nothing happens, and no share sheet is shown.
                if (task.isSuccessful()) {
                    // Short link created
                    Uri shortLink = task.getResult().z();
                    task.getResult().y();

                    Intent sendIntent = new Intent();
                    sendIntent.setAction(Intent.ACTION_SEND);
                    sendIntent.putExtra(Intent.EXTRA_TEXT, shortLink.toString());
                    sendIntent.setType("text/plain");
                    // A null title gives the system chooser its default heading.
                    Intent shareIntent = Intent.createChooser(sendIntent, null);
                    activity.startActivity(shareIntent);
                }
            }
        });
    }
}
