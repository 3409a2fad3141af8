package com.branerix.ln.qualityinspections.attachments;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import com.branerix.ln.qualityinspections.R;
import com.branerix.ln.qualityinspections.helper.QIConstants;
import com.branerix.ln.qualityinspections.inspectionorderslist.BaseActivity;

import java.util.ArrayList;

/**
 * Pages of the attachments screen, one per attachment. AttachmentsActivity adds to and removes
 * from the list returned by getAttachments and then sets the adapter on the ViewPager again, so
 * the pages are rebuilt from the list as it is then.
 */
public class LocalAttachmentsAdapter extends PagerAdapter {

    private AttachmentsActivity activity;
    private ArrayList<Attachment> attachments = new ArrayList<>();

    public LocalAttachmentsAdapter(AttachmentsActivity activity) {
        this.activity = activity;
    }

    /**
     * Returns the adapter's own list, not a copy: changes to it change the pages.
     */
    public ArrayList<Attachment> getAttachments() {
        return attachments;
    }

    @Override
    public int getCount() {
        return attachments.size();
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        return view == object;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        View page = LayoutInflater.from(container.getContext()).inflate(R.layout.adapter_attachment_page, container, false);
        ImageView imageView = page.findViewById(R.id.adapter_attachment_image);
        final Attachment attachment = attachments.get(position);
        try {
            if ("image".equalsIgnoreCase(attachment.attachmentType)) {
                // A local image is read from its copy in the files directory, or from its uri when
                // there is no copy. A server image goes through the cache or is downloaded.
                if (attachment.isLocal) {
                    if (attachment.imagePath != null && !attachment.imagePath.isEmpty()) {
                        imageView.setImageBitmap(BitmapFactory.decodeFile(attachment.imagePath));
                    } else if (attachment.uri != null) {
                        imageView.setImageURI(attachment.uri);
                    }
                } else {
                    activity.loadImage(imageView, attachment.url, attachment.pID);
                }
            } else if ("video".equalsIgnoreCase(attachment.attachmentType)) {
                page.findViewById(R.id.adapter_attachment_play).setVisibility(View.VISIBLE);
                // The thumbnail made when the attachment was added or parsed is shown when there
                // is one. Otherwise a server video is downloaded into the cache to take a frame
                // from, once the storage permission is granted.
                if (attachment.videoThumbnail != null) {
                    imageView.setImageBitmap(attachment.videoThumbnail);
                } else if (attachment.isLocal) {
                    activity.loadVideo(imageView, attachment);
                } else {
                    activity.downloadVideo(imageView, attachment, new BaseActivity.Listener() {
                        @Override
                        public void onPermissionGranted() {
                            activity.loadVideo(imageView, attachment);
                        }
                    });
                }
                // Tapping a video plays it. A local one plays from its uri; a server one is found
                // in the cache by its url, or downloaded by its pID first.
                page.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(activity, VideoActivity.class);
                        if (attachment.isLocal) {
                            intent.putExtra(VideoActivity.VIDEO_URI, attachment.uri.toString());
                        } else {
                            intent.putExtra(VideoActivity.VIDEO_URI, attachment.url);
                        }
                        intent.putExtra(VideoActivity.PID, attachment.pID);
                        intent.putExtra(QIConstants.IS_LOCAL, attachment.isLocal);
                        activity.startActivity(intent);
                    }
                });
            } else {
                // Files that are neither image nor video have no preview; the page names the file.
                TextView fileNameView = page.findViewById(R.id.adapter_attachment_file_name);
                fileNameView.setText(attachment.fileName);
                fileNameView.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        container.addView(page);
        return page;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        container.removeView((View) object);
    }
}
