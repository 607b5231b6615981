package app.viewmodel;

import androidx.lifecycle.ViewModel;

import org.jetbrains.annotations.Nullable;

/**
 * Holds the display state of a status view: title, subtitle, label, image URL and error message
 * strings, plus visibility and loading flags, kept in a ViewModel so they outlive configuration
 * changes of the owning screen. Setters only store values and notify no observers, so a view must
 * read the getters again after a change. Strings start null and both flags start false.
 */
public final class StatusViewModel extends ViewModel {

   @Nullable
   private String title;
   @Nullable
   private String subtitle;
   @Nullable
   private String label;
   @Nullable
   private String imageUrl;
   @Nullable
   private String errorMessage;
   private boolean visible;
   private boolean loading;

   public final void setLabel(@Nullable String label) {
      this.label = label;
   }

   public final void setVisible(boolean visible) {
      this.visible = visible;
   }

   public final void setTitle(@Nullable String title) {
      this.title = title;
   }

   public final void setLoading(boolean loading) {
      this.loading = loading;
   }

   public final void setImageUrl(@Nullable String imageUrl) {
      this.imageUrl = imageUrl;
   }

   public final boolean isVisible() {
      return this.visible;
   }

   public final void setErrorMessage(@Nullable String errorMessage) {
      this.errorMessage = errorMessage;
   }

   public final boolean isLoading() {
      return this.loading;
   }

   @Nullable
   public final String getLabel() {
      return this.label;
   }

   public final void setSubtitle(@Nullable String subtitle) {
      this.subtitle = subtitle;
   }

   @Nullable
   public final String getTitle() {
      return this.title;
   }

   @Nullable
   public final String getImageUrl() {
      return this.imageUrl;
   }

   @Nullable
   public final String getErrorMessage() {
      return this.errorMessage;
   }

   @Nullable
   public final String getSubtitle() {
      return this.subtitle;
   }
}
