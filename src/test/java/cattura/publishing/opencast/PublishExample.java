package cattura.publishing.opencast;

import cattura.publishing.opencast.vos.OpencastMediaPackage;

import java.io.File;

/**
 * The README's example: publishes a file as a recording with a title, then prints what the server holds.
 * <p>
 *   Arguments: {@code URL USERNAME PASSWORD FILE TITLE}
 * </p>
 */
public class PublishExample {
	public static void main(String[] args) throws Exception {
		OpencastPublisher publisher = new OpencastPublisher(args[0], args[1], args[2]);
		OpencastMediaPackage mediaPackage = publisher.createMediaPackage();
		mediaPackage.setTitle(args[4]);
		int[] lastPercent = {-1};
		publisher.newIngester(mediaPackage)
		  .addTrack("presentation/source", new File(args[3]), progress -> {
		    int percent = (int)(100 * progress.getProgress());
		    if (percent != lastPercent[0]) {
		      lastPercent[0] = percent;
		      System.out.println("uploaded " + progress.getBytesWritten() + " bytes (" + percent + "%)");
		    }
		  })
		  .ingest();
		System.out.println("ingested media package " + mediaPackage.getId() + ": " + mediaPackage.getTitle());
		System.out.println("series: " + publisher.getSeries());
		System.out.println("workflow definitions: " + publisher.getWorkflowDefinitions());
	}
}
