package cz.pellero.charts;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import org.jfree.chart.LegendItem;
import org.jfree.chart.LegendItemCollection;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYItemRenderer;
import org.jfree.data.xy.XYDataset;

/**
 * XY plot with several datasets, each with its own renderer, whose legend lists the series of the primary dataset
 */
public class LinePlot extends XYPlot {
  /** Indexes at which datasets have been set (filled lazily, as the super constructor sets the first) */
  private TreeSet<Integer> datasetIndexes;

  /** Indexes at which renderers have been set (filled lazily, as the super constructor sets the first) */
  private TreeSet<Integer> rendererIndexes;

  /**
   * Creates the plot
   *
   * @param domainAxis Domain axis
   * @param rangeAxis  Range axis
   * @param dataset    Primary dataset
   * @param renderer   Primary renderer
   */
  public LinePlot(ValueAxis domainAxis, ValueAxis rangeAxis, XYDataset dataset, XYItemRenderer renderer) {
    super(dataset, domainAxis, rangeAxis, renderer);
  }


  /**
   * Creates the plot with number axes and a line renderer; the dataset is set later
   *
   * @param domainAxisLabel Label for the X axis
   * @param rangeAxisLabel  Label for the Y axis
   */
  public LinePlot(String domainAxisLabel, String rangeAxisLabel) {
    this(new NumberAxis(domainAxisLabel), new NumberAxis(rangeAxisLabel), null, new LineAndShapeRenderer());
  }


  private TreeSet<Integer> datasetIndexes() {
    if (datasetIndexes == null) {
      datasetIndexes = new TreeSet<>();
      datasetIndexes.add(0);
    }
    return datasetIndexes;
  }


  private TreeSet<Integer> rendererIndexes() {
    if (rendererIndexes == null) {
      rendererIndexes = new TreeSet<>();
      rendererIndexes.add(0);
    }
    return rendererIndexes;
  }


  @Override
  public void setDataset(int index, XYDataset dataset) {
    datasetIndexes().add(index);
    super.setDataset(index, dataset);
  }


  @Override
  public void setRenderer(int index, XYItemRenderer renderer, boolean notify) {
    rendererIndexes().add(index);
    super.setRenderer(index, renderer, notify);
  }


  /**
   * Gets the datasets that are set, by index
   *
   * @return Datasets, without the ones set to <code>null</code>
   */
  public List<XYDataset> getDatasets() {
    List<XYDataset> datasets = new ArrayList<>();
    for (int index : datasetIndexes()) {
      if (getDataset(index) != null) {
        datasets.add(getDataset(index));
      }
    }
    return datasets;
  }


  /**
   * Gets the renderers that are set, by index
   *
   * @return Renderers, without the ones set to <code>null</code>
   */
  public List<XYItemRenderer> getRenderers() {
    List<XYItemRenderer> renderers = new ArrayList<>();
    for (int index : getRendererIndexes()) {
      renderers.add(getRenderer(index));
    }
    return renderers;
  }


  /**
   * Gets the indexes at which renderers are set
   *
   * @return Renderer indexes
   */
  public List<Integer> getRendererIndexes() {
    List<Integer> indexes = new ArrayList<>();
    for (int index : rendererIndexes()) {
      if (getRenderer(index) != null) {
        indexes.add(index);
      }
    }
    return indexes;
  }


  /**
   * Gets the legend items: one for each series of the primary dataset, drawn by the primary renderer
   *
   * @return Legend items
   */
  @Override
  public LegendItemCollection getLegendItems() {
    LegendItemCollection items = new LegendItemCollection();
    XYDataset dataset = getDataset();
    XYItemRenderer renderer = getRenderer();

    if (dataset == null || renderer == null) {
      return items;
    }

    for (int series = 0; series < dataset.getSeriesCount(); series++) {
      LegendItem item = renderer.getLegendItem(0, series);

      if (item != null) {
        items.add(item);
      }
    }

    return items;
  }
}
