package dates

import app.format.dateRange
import com.alsator.template.valueObjects.ContainerProject

object DateFormatter {
    fun format(project: ContainerProject): String? = project.dateRange
}
