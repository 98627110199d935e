<?xml version="1.0"?>
<!-- Joins a price list and a stock list (the two input documents under "root"): the symbols in
     stock with their value, and the symbols below a minimum quantity (output parameter "low"). -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform" xmlns:out="urn:rtx:transformer-output">
  <xsl:param name="minimum" select="5"/>
  <xsl:template match="/root">
    <inventory>
      <xsl:for-each select="stock/item">
        <xsl:variable name="symbol" select="@symbol"/>
        <item symbol="{$symbol}" value="{format-number(@quantity * /root/prices/price[@symbol = $symbol], '0.00')}"/>
        <xsl:if test="@quantity &lt; $minimum"><out:param name="low"><xsl:value-of select="$symbol"/></out:param></xsl:if>
      </xsl:for-each>
    </inventory>
  </xsl:template>
</xsl:stylesheet>
