/*
 * Produces a short summary of a repository document's main file by sending its text to a remote
 * text-completion HTTP endpoint and storing the reply on the document. processForSummarization
 * reads plain text directly and reads PDFs, converting other supported types to PDF first. When
 * the text is small enough, one request is made and the result is saved at once. Otherwise the PDF
 * is split into per-page records and appended to a bulk command whose id is kept in a key-value
 * store under the document id. saveSummary and saveStatus write results through a privileged
 * session on the default repository, with many listeners disabled.
 */
package io.dralavel.summary.services;

import com.amazonaws.AmazonClientException;
import com.amazonaws.services.s3.model.GetObjectRequest;
import com.amazonaws.services.s3.transfer.Download;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.pdfbox.text.PDFTextStripperByArea;
import org.json.JSONObject;
import org.nuxeo.ecm.core.api.Blob;
import org.nuxeo.ecm.core.api.CoreInstance;
import org.nuxeo.ecm.core.api.DocumentModel;
import org.nuxeo.ecm.core.api.IdRef;
import org.nuxeo.ecm.core.api.NuxeoException;
import org.nuxeo.ecm.core.api.blobholder.BlobHolder;
import org.nuxeo.ecm.core.api.model.Property;
import org.nuxeo.ecm.core.api.repository.RepositoryManager;
import org.nuxeo.ecm.core.blob.BlobManager;
import org.nuxeo.ecm.core.blob.BlobProvider;
import org.nuxeo.ecm.core.blob.binary.BinaryManager;
import org.nuxeo.ecm.core.bulk.BulkService;
import org.nuxeo.ecm.core.bulk.message.BulkBucket;
import org.nuxeo.ecm.core.bulk.message.BulkCommand;
import org.nuxeo.ecm.core.convert.api.ConversionService;
import org.nuxeo.ecm.core.storage.sql.S3BinaryManager;
import org.nuxeo.runtime.api.Framework;
import org.nuxeo.runtime.kv.KeyValueService;
import org.nuxeo.runtime.model.DefaultComponent;
import org.nuxeo.runtime.transaction.TransactionHelper;

/**
 * Runtime component implementing SummaryService; its only instance state is the HTTP client, built
 * lazily.
 */
public class SummaryServiceImpl extends DefaultComponent implements SummaryService {

  private static final Log log = LogFactory.getLog(SummaryServiceImpl.class);

  /**
   * Built on first use by getOkHttpClient and reused for every later request.
   */
  protected OkHttpClient okHttpClient;

  /**
   * Returns true when the document is finished here (summary saved, error status saved, or nothing
   * to summarize) and false when its pages were handed to the bulk command instead.
   */
  @Override
  public boolean processForSummarization(DocumentModel doc) {
    Property blobProperty = doc.getProperty(FILE_CONTENT);
    Blob blob = (Blob) blobProperty.getValue();
    if (blob == null) {
      log.warn("No blob to summarize on document " + doc.getId());
      // A document with no file counts as handled, so no bulk work is started for it.
      return true;
    }
    // Captured before any conversion, because splitTextInChunksRecords uses it to decide whether
    // the stored blob is already a PDF.
    String originalMimeType = blob.getMimeType();
    String text = "";
    // Stays true unless text is extracted and found short enough, so blobs at or above the size
    // threshold go straight to page splitting without being read here.
    boolean needsSplitting = true;
    if (blob.getLength() < MAX_APPROXIMATE_REQUEST_SIZE_FOR_REQUEST_PER_MODEL) {
      // txt
      if (TEXT_MIME_TYPE.equals(blob.getMimeType())) {
        text = streamTextBlobToString(blob);
      }
      // other mime types
      if (Arrays.asList(MIME_TYPES_CONVERTIBLE_TO_PDF).contains(blob.getMimeType())) {
        // conversion to PDF to be done
        BlobHolder bh = doc.getAdapter(BlobHolder.class);
        if (bh != null) {
          blob = convertBlobToPDF(bh);
        }
      }
      // The original blob was already checked for null, so only a failed conversion can make it
      // null here; convertBlobToPDF returns null on any exception.
      if (blob == null) {
        saveStatus("Error. Document can not be converted to PDF, can not generate the summary", doc.getId());
        return true;
      }
      // Covers both a stored PDF and one produced by the conversion above.
      if (blob != null && PDF_MIME_TYPE.equals(blob.getMimeType())) {
        text = streamPDFBlobToString(blob);
      }
      // Also catches a failed read, since the streaming helpers return null on IOException and
      // StringUtils.isEmpty treats null as empty.
      if (StringUtils.isEmpty(text)) {
        log.warn("Could not proccess the blob as an accepted mime type to extract summary on document:" + doc.getId());
        return true;
      }
      if (!doesTextNeedSplitting(text)) {
        needsSplitting = false;
      }
    }
    if (!needsSplitting) { // NOTE THAT IF NEEDS CHUNKING FLAG IS SET, IT WON'T EVEN TRY TO SUMBIT
      String summary = summarizeText(text);
      // summarizeText reports failures by returning ERROR_MESSAGE rather than throwing, so an API
      // error or an empty reply falls through to page splitting instead of ending here.
      if (!StringUtils.isEmpty(summary) && !ERROR_MESSAGE.equals(summary)) {
        saveSummary("#1. " + summary, doc.getId());
        return true;
      }
    }
    // split text into pages, store the command id in the key value store and submit the pages to the bulk service
    splitTextInChunksRecords(originalMimeType, doc);
    // false signals that the document was passed to the bulk command rather than finished in this
    // call.
    return false;
  }

  /**
   * Sends the text as a completion prompt and returns the trimmed text of the first choice; an IO
   * failure or a status outside 200-299 yields ERROR_MESSAGE.
   */
  @Override
  public String summarizeText(String text) {
    log.debug("Calling OpenAI endpoint for text: " + text);
    String responseBody = "";
    Response response;
    try {
      response = getOkHttpClient().newCall(constructRequest(text)).execute();
      // The body is read in full before the status check so it can be included in the error log;
      // string() consumes it.
      responseBody = response.body().string();
    } catch (IOException e) {
      log.error(e);
      return ERROR_MESSAGE;
    }
    if (!response.isSuccessful()) {
      String message = "Unexpected response from API status: " + response.code() + " body: " + responseBody;
      log.error(message);
      response.close();
      return ERROR_MESSAGE;
    }
    JSONObject responseObject = new JSONObject(responseBody);
    log.debug("API ResponseObject: " + responseObject);
    // Expects a choices array whose first element has a text field; a reply without it makes
    // org.json throw JSONException, which this method does not catch.
    String summarizedText = responseObject.getJSONArray("choices").getJSONObject(0).getString("text").trim();
    response.close();
    return summarizedText;
  }

  /**
   * Runs in its own transaction with a privileged session, so the write does not depend on the
   * caller's session or permissions.
   */
  @Override
  public void saveSummary(String summary, String docId) {
    TransactionHelper.runInTransaction(() -> {
      String defaultRepositoryName = Framework.getService(RepositoryManager.class).getDefaultRepositoryName();
      CoreInstance.doPrivileged(defaultRepositoryName, session -> {
        DocumentModel document = session.getDocument(new IdRef(docId));
        // add the facet if not present
        if (!document.hasFacet(SUMMARY_FACET)) {
          document.addFacet(SUMMARY_FACET);
        }
        // A null, empty or whitespace-only summary is stored as an error, and in that case the
        // last-computed date is left as it was.
        if (StringUtils.isNotEmpty(summary) && StringUtils.isNotEmpty(summary.trim())) {
          document.setPropertyValue(SUMMARY_PROPERTY, summary);
          document.setPropertyValue(SUMMARY_STATUS, "Done");
          document.setPropertyValue(SUMMARY_LAST_COMPUTED_PROPERTY, GregorianCalendar.getInstance());
        } else {
          document.setPropertyValue(SUMMARY_PROPERTY,
                  "Summary could not be computed");
          document.setPropertyValue(SUMMARY_STATUS,
                  "Error");
        }
        // disable listeners to not trigger all async events
        disableListeners(document);
        document = session.saveDocument(document);
        log.debug("Summary saved for documentId: " + docId);
      });
    });
  }

  /**
   * Same write path as saveSummary, but only the status property changes, so any existing summary
   * text is kept.
   */
  @Override
  public void saveStatus(String status, String docId) {
    TransactionHelper.runInTransaction(() -> {
      String defaultRepositoryName = Framework.getService(RepositoryManager.class).getDefaultRepositoryName();
      CoreInstance.doPrivileged(defaultRepositoryName, session -> {
        DocumentModel document = session.getDocument(new IdRef(docId));
        // add the facet if not present
        if (!document.hasFacet(SUMMARY_FACET)) {
          document.addFacet(SUMMARY_FACET);
        }
        document.setPropertyValue(SUMMARY_STATUS, status);
        // disable listeners to not trigger all async events
        disableListeners(document);
        document = session.saveDocument(document);
        log.debug("Summary status saved for documentId: " + docId + " as " + status);
      });
    });
    // force a commit and start a new transaction
    if (TransactionHelper.isTransactionActiveOrMarkedRollback()) {
      // Ends the caller's current transaction, committing unless it is marked for rollback; a new
      // one is then always started, so the caller carries on inside a fresh transaction.
      TransactionHelper.commitOrRollbackTransaction();
    }
    TransactionHelper.startTransaction();
  }

  /**
   * Builds a new list on each call, ordered as plain text, PDF, then the convertible types, so
   * callers may modify it freely.
   */
  @Override
  public List<String> getSupportedMimeTypes() {
    List<String> allSupportedMimeTypes = new ArrayList<>();
    allSupportedMimeTypes.add(TEXT_MIME_TYPE);
    allSupportedMimeTypes.add(PDF_MIME_TYPE);
    allSupportedMimeTypes.addAll(Arrays.asList(MIME_TYPES_CONVERTIBLE_TO_PDF));
    return allSupportedMimeTypes;
  }

  /**
   * Gets the document blob as PDF (converting it if it is not already a PDF) and submits its pages for processing.
   */
  protected void splitTextInChunksRecords(String mimeType, DocumentModel doc) {
    // mimeType is the type before any conversion: a PDF is used as stored, and anything else goes
    // through the PDF converter.
    BlobHolder bh = doc.getAdapter(BlobHolder.class);
    Blob blob = null;
    if (PDF_MIME_TYPE.equals(mimeType)) {
      blob = bh.getBlob();
    } else if (bh != null) {
      blob = convertBlobToPDF(bh);
    }
    // A failed conversion is recorded as a status and no bulk command is submitted.
    if (blob == null) {
      saveStatus("Error. Document can not be converted to PDF, can not generate the summary", doc.getId());
      return;
    }
    streamPDFBlobAndSubmitForProcessing(blob, doc.getId());
  }

  /**
   * MAX_DELAY, in seconds, bounds connect, write and read separately, so one whole call can take
   * longer than MAX_DELAY.
   */
  protected OkHttpClient getOkHttpClient() {
    if (okHttpClient == null) {
      okHttpClient = new OkHttpClient.Builder().connectTimeout(MAX_DELAY, TimeUnit.SECONDS).writeTimeout(MAX_DELAY,
              TimeUnit.SECONDS).readTimeout(MAX_DELAY, TimeUnit.SECONDS).build();
    }
    return okHttpClient;
  }

  /**
   * The numeric settings are strings parsed on every call, so a malformed value throws
   * NumberFormatException when a request is built; the prompt is the text, a blank line, then the
   * Tl;dr cue.
   */
  protected Request constructRequest(String text) {
    JSONObject jsonBody = new JSONObject()//
            .put("model", MODEL)//
            .put("prompt", text + "\n\nTl;dr")//
            .put("temperature", Double.parseDouble(TEMPERATURE))//
            .put("max_tokens", Integer.parseInt(MAX_TOKENS_IN_RESPONSE))//
            .put("top_p", Double.parseDouble(TOP_P))//
            .put("frequency_penalty", Double.parseDouble(FREQUENCY_PENALTY))//
            .put("presence_penalty", Double.parseDouble(PRESENCE_PENALTY));
    RequestBody requestBody = RequestBody.create(JSON, jsonBody.toString());
    log.debug("API Request body: " + jsonBody);
    // The URL is looked up for each request, and the bearer token is the AUTH_TOKEN constant.
    return new Request.Builder()//
            .url(getApiUrl())//
            .header("Authorization", "Bearer " + AUTH_TOKEN)//
            .post(requestBody)//
            .build();
  }

  /**
   * Fills the pattern with document id, page number and page text, in that order.
   */
  @Override
  public String formatPageTextForProcessing(String docId, int pageNo, String text) {
    return String.format(KAFKA_RECORD_PATTERN, docId, pageNo, text);
  }

  protected boolean doesTextNeedSplitting(String text) {
    int currentModelTokensLimit = Integer.parseInt(MODEL_TOKENS_LIMIT);
    // response expected must not be equal to model limit
    int maxTokensExpectedInResponse = Integer.parseInt(MAX_TOKENS_IN_RESPONSE);
    // Leaves room for the reply plus a fixed margin of 300; for example, a limit of 4000 with 500
    // response tokens allows at most 3200 words.
    int maxTokensToBeSent = currentModelTokensLimit - maxTokensExpectedInResponse - 300;
    if (text == null || text.trim().isEmpty()) {
      return false;
    }
    // Whitespace-separated words serve as an estimate of the token count; leading whitespace gives
    // an empty first element, which is counted too.
    String[] tokens = text.split("\\s+");
    // Strictly greater, so text with exactly maxTokensToBeSent words is sent in one request.
    if (tokens.length > maxTokensToBeSent) {
      return true;
    }
    return false;
  }

  /**
   * Downloads the main binary of the document from S3 to a temporary file.
   */
  protected File getMainBlobAsFileFromS3(DocumentModel doc) throws IOException {
    // Only the provider named default is consulted, and its binary manager must be the S3 one.
    BlobProvider blobProvider = Framework.getService(BlobManager.class).getBlobProvider("default");
    BinaryManager bm = blobProvider.getBinaryManager();
    S3BinaryManager s3bm;
    if (bm == null || !(bm instanceof S3BinaryManager)) {
      throw new NuxeoException("Can not get an instance of the S3BinaryManager");
    }
    s3bm = (S3BinaryManager) bm;
    String digest = (String) doc.getPropertyValue("file:content/digest");
    String name = (String) doc.getPropertyValue("file:content/name");
    String extension = FilenameUtils.getExtension(name);
    // The temp file keeps the extension of the stored file name; the caller is responsible for
    // deleting it.
    File originalFile = File.createTempFile("original", "." + extension);
    // The object key is the bucket prefix followed by the blob digest.
    GetObjectRequest request = new GetObjectRequest(s3bm.getBucketName(), s3bm.getBucketPrefix() + digest);
    Download download = s3bm.getTransferManager().download(request, originalFile);
    try {
      // Blocks until the transfer ends; a client error or interruption becomes a NuxeoException
      // and the temp file is left in place.
      download.waitForCompletion();
      log.debug("Download: " + download.getState().name() + " progress" + download.getProgress().getPercentTransferred());
    } catch (AmazonClientException | InterruptedException e) {
      throw new NuxeoException("Get file failed: ");
    }
    return originalFile;
  }

  /**
   * Any exception during conversion is logged and turned into null, which callers record as a
   * conversion error.
   */
  protected Blob convertBlobToPDF(BlobHolder bh) {
    try {
      return Framework.getService(ConversionService.class).convertToMimeType(
              PDF_MIME_TYPE,
              bh,
              Collections.emptyMap()).getBlob();
    } catch (Exception e) {
      log.error("Error converting to PDF", e);
      return null;
    }
  }

  /**
   * Decodes with the platform default charset and ends every line, the last one included, with the
   * system line separator; returns null on IOException.
   */
  protected String streamTextBlobToString(Blob blob) {
    try (
            InputStream inputStream = blob.getStream();
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream))) {
      StringBuilder stringBuilder = new StringBuilder();
      String line;
      while ((line = reader.readLine()) != null) {
        stringBuilder.append(line);
        stringBuilder.append(System.lineSeparator());
      }
      return stringBuilder.toString();
    } catch (IOException e) {
      log.error(e);
    }
    return null;
  }

  /**
   * Returns the text of all pages as one string, or null when the stream cannot be read or parsed.
   */
  protected String streamPDFBlobToString(Blob blob) {
    try (InputStream inputStream = blob.getStream();
            PDDocument document = PDDocument.load(inputStream)) {
      PDFTextStripper pdfStripper = new PDFTextStripper();
      return pdfStripper.getText(document);
    } catch (IOException e) {
      log.error(e);
    }
    return null;
  }

  protected void streamPDFBlobAndSubmitForProcessing(Blob blob, String docId) {
    BulkService bulkService = Framework.getService(BulkService.class);
    // The command uses an external scroller, so its records come only from the buckets appended
    // below, not from a query.
    String commandId = bulkService.submit(new BulkCommand.Builder("summaryStream",
            "ignored", "system").param(
            "docId", docId).useExternalScroller().build());
    // The command id is stored under the document id before any page is appended.
    Framework.getService(KeyValueService.class).getKeyValueStore(KVS).put(docId,
            commandId);
    try (InputStream inputStream = blob.getStream();
            PDDocument document = PDDocument.load(inputStream)) {
      PDFTextStripperByArea stripper = new PDFTextStripperByArea();
      stripper.setSortByPosition(true);
      PDFTextStripper textStripper = new PDFTextStripper();
      // Counts the pages appended as records: the command completes once that many were processed.
      int noPages = 0;
      List<String> text = new ArrayList<>();
      for (int currentPage = 1; currentPage <= document.getNumberOfPages(); currentPage++) {
        textStripper.setStartPage(currentPage);
        textStripper.setEndPage(currentPage);
        String pageText = textStripper.getText(document);
        // Repeated punctuation is collapsed before the emptiness check; only a page whose text is
        // exactly empty is skipped, and the remaining records keep the PDF's page numbers, with
        // gaps where pages were skipped.
        pageText = removeRepetitiveCharacters(pageText);
        if (!StringUtils.isEmpty(pageText)) {
          text.add(formatPageTextForProcessing(docId, currentPage, pageText));
          noPages++;
        }
        // The bucket size is read and parsed on every page, default 5; with 12 non-empty pages
        // this appends buckets of 5 and 5 in the loop and a final 2 after it.
        if (text.size() == Integer.parseInt(Framework.getProperty("summaryStreams.bucketSize", "5"))) {
          bulkService.appendExternalBucket(new BulkBucket(commandId, text));
          text.clear();
        }
      }
      if (!text.isEmpty()) {
        bulkService.appendExternalBucket(new BulkBucket(commandId, text));
      }
      document.close();
      // Passes the number of records appended, not the PDF's page count, so the total matches what
      // was actually sent.
      bulkService.completeExternalScroll(commandId, noPages);
    } catch (IOException e) {
      // A read or parse failure still propagates after the command was submitted and its id
      // stored.
      throw new NuxeoException(e);
    }
  }

  /**
   * Collapses consecutive repetitions of a non-word character (with its surrounding whitespace) into a single occurrence.
   */
  protected String removeRepetitiveCharacters(String text) {
    // Group 1 is one character with its surrounding whitespace, and \1+ matches exact repeats of
    // it. For example, "....." becomes "." and "- - - " becomes "- ". Letters and digits don't
    // count, so "committee 2000" stays as it is.
    String pattern = "(?U)(\\s*(\\W)\\s*)\\1+";
    // Replace each repeated group with its first occurrence
    return text.replaceAll(pattern, "$1");
  }

  /**
   * Read on every request, so a changed framework property takes effect without rebuilding the
   * client.
   */
  private String getApiUrl() {
    return Framework.getProperty("summary.extraction.openai.url",
            "https://api.openai.com/v1/completions");
  }

  /**
   * Disable lots of listeners for the saveDocument method so that it does not trigger many async events
   */
  protected void disableListeners(DocumentModel doc) {
    // Each flag is a context-data entry set to TRUE and matched by its exact key, so the spelling
    // and case of every key must be kept.
    doc.putContextData("disableSummaryListener", Boolean.TRUE);
    doc.putContextData("disableExtractSummaryListener", Boolean.TRUE);
    doc.putContextData("disableDublinCoreListener", Boolean.TRUE);
    doc.putContextData("disableNotificationService", Boolean.TRUE);
    doc.putContextData("disableBinaryMetadataListener", Boolean.TRUE);
    doc.putContextData("DisableAutoCheckOut", Boolean.TRUE);
    doc.putContextData("DisableAutomaticVersioning", Boolean.TRUE);
    doc.putContextData("disableAuditLogger", Boolean.TRUE);
    doc.putContextData("disablePictureViewsGenerationListener", Boolean.TRUE);
    doc.putContextData("disableThumbnailComputation", Boolean.TRUE);
    doc.putContextData("disableMetadataExtractorListener", Boolean.TRUE);
    doc.putContextData("disableBlobComplianceListener", Boolean.TRUE);
    doc.putContextData("disableStoryDocumentListener", Boolean.TRUE);
    doc.putContextData("disableInheritLicenseListener", Boolean.TRUE);
  }


}
