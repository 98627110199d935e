<?xml version="1.0"?>
<!-- Reads the price out of a getQuote answer (output parameter "price"). -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform" xmlns:out="urn:rtx:transformer-output">
  <xsl:template match="/">
    <quote><out:param name="price"><xsl:value-of select="/*/*[local-name() = 'price']"/></out:param></quote>
  </xsl:template>
</xsl:stylesheet>
